// Stand-in for the host engine: the sound mixer of the landscape context (used only as a type).
package p9

class Mixer
