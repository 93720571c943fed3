package site.obvoro.finance.entity;

/** One slice of a pie chart: its name and value, written to the page as JSON ({"name":..,"value":..}). */
public class ChartData {
    private String name;
    /**
     * Held as text, so the caller decides how the number is formatted before setting it.
     */
    private String value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
