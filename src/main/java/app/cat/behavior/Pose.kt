package app.cat.behavior

/**
 * The cat's body pose. The order is relied on: STAND < SIT < LIE_REST < LIE_BACK
 * (CatChangePoseAction compares poses with <, <= and >=).
 */
enum class Pose {
    /**
     * Reordering these constants changes the outcome of pose comparisons.
     */
    STAND,
    SIT,
    LIE_REST,
    LIE_BACK
}
