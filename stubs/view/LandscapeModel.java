// Stand-in for the host engine: the landscape's weather and time model (wind speed, light level,
// season). The start sets it from its arguments.
package view;

public class LandscapeModel {
    private float windSpeed = 2f;
    private final Light light = new Light();
    private final Season season = new Season();
    private final Moment moment = new Moment();

    public float getWindSpeed() { return windSpeed; }

    public void setWindSpeed(float value) { windSpeed = value; }

    public Light getLight() { return light; }

    public Season getSeason() { return season; }

    public Moment getMoment() { return moment; }

    public class Light {
        private double level = 1.0;

        public double getLevel() { return level; }

        public void setLevel(double value) {
            if (value != level) host.Trace.line("sky", "light level " + value);
            level = value;
        }
    }

    public class Season {
        private String id = "summer";

        public String getId() { return id; }

        public void setId(String value) { id = value; }
    }

    public class Moment {
        public String getSeasonId() { return season.getId(); }
    }
}
