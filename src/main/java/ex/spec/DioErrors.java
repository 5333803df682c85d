/*
 * Holds int status codes for the digital I/O interface as compile-time constants, in three groups
 * with their own bases 0x4000 apart. Inside a group each error adds 1, 2, 3 and so on to its base.
 * E_ values set the top bit, so they are negative as Java ints, while W_ bases stay positive. For
 * example, 0x80084001 is -2146942975.
 */
package ex.spec;

/**
 * Unrecognized suppression names are ignored by javac, so this affects tools only.
 */
@SuppressWarnings("UtilityClass")
public class DioErrors {
    /**
     * Hex literals above Integer.MAX_VALUE are legal Java int literals and wrap to negative, so
     * compare these codes with ==, or by sign, not by unsigned size.
     */
    public static final int IVIDIO_E_BASE                           = 0x80080000;
    public static final int IVIDIO_W_BASE                           = 0x00080000;

    /**
     * Base + 1 through base + 4 follow it; a new code here should take the next unused offset.
     */
    public static final int VTEXDIO_E_BASE                          = 0x80084000;
    public static final int VTEXDIO_E_INVALID_PORT_NUMBER           = 0x80084001;
    public static final int VTEXDIO_E_INVALID_DATA_WIDTH            = 0x80084002;
    public static final int VTEXDIO_E_DATA_INCONSISTENT             = 0x80084003;
    public static final int VTEXDIO_E_WRONG_LENGTH                  = 0x80084004;
    public static final int VTEXDIO_W_BASE                          = 0x00084000;

    /**
     * The largest group; its codes run from base + 0x1 to base + 0x14 without gaps.
     */
    public static final int FWDIO_E_BASE                            = 0x80088000;
    public static final int FWDIO_E_NULL_POINTER_ARGUMENT           = 0x80088001;
    public static final int FWDIO_E_MEM_ALLOC_FAILED                = 0x80088002;
    public static final int FWDIO_E_NOT_IMPLEMENTED                 = 0x80088003;
    public static final int FWDIO_E_FPGA_INTERNAL_ERROR             = 0x80088004;
    public static final int FWDIO_E_INVALID_PORT                    = 0x80088005;
    public static final int FWDIO_E_DEVICE_IS_ARMED                 = 0x80088006;
    public static final int FWDIO_E_INVALID_PATTERN                 = 0x80088007;
    public static final int FWDIO_E_PATTERN_TOO_LONG                = 0x80088008;
    public static final int FWDIO_E_INVALID_MODE                    = 0x80088009;
    public static final int FWDIO_E_ASYNC_NOT_ENABLED               = 0x8008800A;
    public static final int FWDIO_E_TRIGGER_SOURCE_NOT_SOFTWARE     = 0x8008800B;
    public static final int FWDIO_E_TOO_MANY_PATTERNS               = 0x8008800C;
    public static final int FWDIO_E_VOLTAGE_NOT_SET                 = 0x8008800D;
    public static final int FWDIO_E_PATTERN_BEING_LOADED            = 0x8008800E;
    public static final int FWDIO_E_MAX_TIME_EXCEEDED               = 0x8008800F;
    public static final int FWDIO_E_INVALID_TIMEOUT_VALUE           = 0x80088010;
    public static final int FWDIO_E_BAD_DCF                         = 0x80088011;
    public static final int FWDIO_E_INTERNAL_ERROR                  = 0x80088012;
    public static final int FWDIO_E_NOT_ARMED                       = 0x80088013;
    public static final int FWDIO_E_INCONSISTENT_STATE              = 0x80088014;
    public static final int FWDIO_W_BASE                            = 0x00088000;

    /**
     * The only constructor is private, so nothing outside can create an instance, and no member
     * here needs one.
     */
    private DioErrors() {
        // prevent instantiation of the class
    }
}
