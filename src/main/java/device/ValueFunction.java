package device;

/**
 * Maps an integer event and a double parameter to a double result.
 */
public interface  ValueFunction {
        double  compute(int event, double parameter);
}
