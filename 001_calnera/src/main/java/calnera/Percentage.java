/*
 * Number holding an amount and a total, with the percentage computed once in the constructor.
 * Every numeric conversion returns that percentage, truncated for int and long.
 */
package calnera;

// значение, представляемое и как процент, и как отношение двух значений
public class Percentage extends Number {
    public final static int SIZE = 64;
    public final static int BYTES = SIZE / Byte.SIZE;

    private float amount; // значение
    private float total; // общее
    private float value; // проценты

    public Percentage(float l_amount, float l_total) {
        amount = l_amount;
        total = l_total;

        // A zero total skips the division and leaves the percentage at 0.
        if (0 != l_total)
            value = (l_amount * 100) / l_total;
    }

    @Override
    public int intValue() {
        return (int) value;
    }

    @Override
    public long longValue() {
        return (long) value;
    }

    @Override
    public float floatValue() {
        return value;
    }

    @Override
    public double doubleValue() {
        return value;
    }

    public float getAmount() {
        return amount;
    }

    public float getTotal() {
        return total;
    }

    public static Percentage parsePercentage(String l_str) throws NumberFormatException {
        // Commas become dots before the split on the slash, so "1,5/3" gives amount 1.5, total 3
        // and 50 percent.
        String parts[] = l_str.replaceAll(",", "\\.").split("/");
        if (2 != parts.length || parts[0].trim().isEmpty() || parts[1].isEmpty())
            throw new NumberFormatException("Invalid " + l_str + ", expected float/float");

        return new Percentage(Float.parseFloat(parts[0]), Float.parseFloat(parts[1]));
    }

    @Override
    public String toString() {
        // Prints the ratio form rather than the percentage, for example 1.5/3.0.
        return amount + "/" + total;
    }
}
