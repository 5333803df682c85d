/*
 * Defines the settings of a digital I/O interface as nested enums, each pairing an int code with a
 * display label, and adds a few numeric limits. Every enum follows one pattern: its constructor
 * sorts its arguments by type into the code and the label, intValue() returns the code, and
 * toString() returns the label instead of the constant's name. Codes are unique only within one
 * enum, because 11 of the 13 enums start at 1000. A code must therefore be read together with the
 * enum type it came from.
 */
package ex.spec;

import ex.Client;

/**
 * javac ignores warning names it does not recognize, so these two suppressions only matter to
 * tools that know them; removing the annotation does not change the compiled code.
 */
@SuppressWarnings({"EnumeratedConstantNamingConvention", "UtilityClass"})
public class DioConstants {

    // Two constants with consecutive codes, 1000 and 1001; the other 1000-based enums below reuse
    // these same numbers.
    public enum VTEXDioDirectionEnum implements Client.IntValue {

        VTEXDioDirectionInput(1000, "Input"),
        VTEXDioDirectionOutput(1001, "Output");

        /**
         * Assigned once in the constructor and never changed; it holds Integer.MIN_VALUE when no
         * Integer argument was given.
         */
        private final int intValue;
        private final String stringValue;

        /**
         * Sorts the varargs by runtime type rather than by position, so (1000, "Input") and
         * ("Input", 1000) build the same constant. For VTEXDioDirectionInput the loop sets
         * intValue to 1000 and stringValue to "Input".
         */
        VTEXDioDirectionEnum(Object... args) {
            // Defaults that stay in place when no argument of the matching type is passed.
            Integer intValue = Integer.MIN_VALUE;
            String stringValue = "";

            // If several Integers or Strings are passed, the last one of each type wins. Arguments
            // of any other type are skipped, and so is a null argument, because instanceof is
            // false for null.
            for (Object arg : args)
                if (arg instanceof Integer)
                    intValue = (Integer)arg;
                else if (arg instanceof String)
                    stringValue = (String)arg;

            // Auto-unboxing here cannot throw, because the local starts as a non-null value and is
            // only replaced by an argument that passed the instanceof Integer check.
            this.intValue = intValue;
            this.stringValue = stringValue;
        }

        /**
         * Returns the code fixed at construction, with no lookup or conversion.
         */
        public int intValue() {
            return intValue;
        }

        /**
         * Because toString() returns the label, printing a constant shows "Input", not
         * "VTEXDioDirectionInput". Code that needs the Java identifier must call name(), and
         * valueOf(String) accepts only that identifier, never the label.
         */
        @Override
        public String toString() {
            return stringValue;
        }
    }

    // The only enum with negative codes (-1 and -2), so code that treats every code as 1000 or
    // above does not hold for this type.
    public enum VTEXDioVoltageRangeEnum implements Client.IntValue {

        VTEXDioTTLEmulation(-1, "5V TTL Emulation"),
        VTEXDioLVEmulation(-2, "3.3V LV Emulation");

        private final int intValue;
        private final String stringValue;

        /**
         * Same type-based scan as the direction enum's constructor; VTEXDioTTLEmulation ends with
         * intValue -1.
         */
        VTEXDioVoltageRangeEnum(Object... args) {
            Integer intValue = Integer.MIN_VALUE;
            String stringValue = "";

            for (Object arg : args)
                if (arg instanceof Integer)
                    intValue = (Integer)arg;
                else if (arg instanceof String)
                    stringValue = (String)arg;

            this.intValue = intValue;
            this.stringValue = stringValue;
        }

        public int intValue() {
            return intValue;
        }

        @Override
        public String toString() {
            return stringValue;
        }
    }

    // Codes 1000 and 1001 again; 1000 here and 1000 in VTEXDioDirectionEnum are different settings
    // that share one number.
    public enum VTEXDioVoltageSourceEnum implements Client.IntValue {

        VTEXDioVoltageSourceInternal(1000, "Internal Voltage Source"),
        VTEXDioVoltageSourceUser(1001, "User Voltage Source");

        private final int intValue;
        private final String stringValue;

        VTEXDioVoltageSourceEnum(Object... args) {
            Integer intValue = Integer.MIN_VALUE;
            String stringValue = "";

            for (Object arg : args)
                if (arg instanceof Integer)
                    intValue = (Integer)arg;
                else if (arg instanceof String)
                    stringValue = (String)arg;

            this.intValue = intValue;
            this.stringValue = stringValue;
        }

        public int intValue() {
            return intValue;
        }

        @Override
        public String toString() {
            return stringValue;
        }
    }

    // Shares the codes 1000 and 1001 and the word "Normal" with other enums in this class; only
    // the enum type separates them.
    public enum VTEXDioPolarityEnum implements Client.IntValue {

        VTEXDioPolarityNormal(1000, "Normal"),
        VTEXDioPolarityInverse(1001, "Inverse");

        private final int intValue;
        private final String stringValue;

        VTEXDioPolarityEnum(Object... args) {
            Integer intValue = Integer.MIN_VALUE;
            String stringValue = "";

            for (Object arg : args)
                if (arg instanceof Integer)
                    intValue = (Integer)arg;
                else if (arg instanceof String)
                    stringValue = (String)arg;

            this.intValue = intValue;
            this.stringValue = stringValue;
        }

        public int intValue() {
            return intValue;
        }

        @Override
        public String toString() {
            return stringValue;
        }
    }

    // Same code pair as VTEXDioPolarityEnum, so an int read back cannot tell which of the two
    // polarity settings it belongs to.
    public enum VTEXDioGatePolarityEnum implements Client.IntValue {

        VTEXDioGatePolarityActiveHigh(1000, "Active High"),
        VTEXDioGatePolarityActiveLow(1001, "Active Low");

        private final int intValue;
        private final String stringValue;

        VTEXDioGatePolarityEnum(Object... args) {
            Integer intValue = Integer.MIN_VALUE;
            String stringValue = "";

            for (Object arg : args)
                if (arg instanceof Integer)
                    intValue = (Integer)arg;
                else if (arg instanceof String)
                    stringValue = (String)arg;

            this.intValue = intValue;
            this.stringValue = stringValue;
        }

        public int intValue() {
            return intValue;
        }

        @Override
        public String toString() {
            return stringValue;
        }
    }

    // Two constants, 1000 and 1001; External comes first, so its ordinal is 0 while its code is
    // 1000.
    public enum VTEXDioClockSourceEnum implements Client.IntValue {

        VTEXDioClockSourceExternal(1000, "External"),
        VTEXDioClockSourceInternal(1001, "Internal");

        private final int intValue;
        private final String stringValue;

        VTEXDioClockSourceEnum(Object... args) {
            Integer intValue = Integer.MIN_VALUE;
            String stringValue = "";

            for (Object arg : args)
                if (arg instanceof Integer)
                    intValue = (Integer)arg;
                else if (arg instanceof String)
                    stringValue = (String)arg;

            this.intValue = intValue;
            this.stringValue = stringValue;
        }

        public int intValue() {
            return intValue;
        }

        @Override
        public String toString() {
            return stringValue;
        }
    }

    // Three consecutive codes, 1000 to 1002; the code minus 1000 equals the ordinal here, for
    // example VTEXDioModeScanlist gives 1002 - 1000 = 2.
    public enum VTEXDioModeEnum implements Client.IntValue {

        VTEXDioModeNormal(1000, "Normal"),
        VTEXDioModePattern(1001, "Pattern"),
        VTEXDioModeScanlist(1002, "Scanlist");

        private final int intValue;
        private final String stringValue;

        VTEXDioModeEnum(Object... args) {
            Integer intValue = Integer.MIN_VALUE;
            String stringValue = "";

            for (Object arg : args)
                if (arg instanceof Integer)
                    intValue = (Integer)arg;
                else if (arg instanceof String)
                    stringValue = (String)arg;

            this.intValue = intValue;
            this.stringValue = stringValue;
        }

        public int intValue() {
            return intValue;
        }

        @Override
        public String toString() {
            return stringValue;
        }
    }

    // The labels do not echo the constant names: VTEXDioAsyncDisabled prints as "Immediate Only"
    // and VTEXDioAsyncEnabled as "Immediate And Async".
    public enum VTEXDioAsyncEnum implements Client.IntValue {

        VTEXDioAsyncDisabled(1000, "Immediate Only"),
        VTEXDioAsyncEnabled(1001, "Immediate And Async");

        private final int intValue;
        private final String stringValue;

        VTEXDioAsyncEnum(Object... args) {
            Integer intValue = Integer.MIN_VALUE;
            String stringValue = "";

            for (Object arg : args)
                if (arg instanceof Integer)
                    intValue = (Integer)arg;
                else if (arg instanceof String)
                    stringValue = (String)arg;

            this.intValue = intValue;
            this.stringValue = stringValue;
        }

        public int intValue() {
            return intValue;
        }

        @Override
        public String toString() {
            return stringValue;
        }
    }

    // Labels name both the word size and the bit count, for example VTEXDioDataWidth16 prints as
    // "Word (16 bits)" and carries code 1001.
    public enum VTEXDioDataWidthEnum implements Client.IntValue {

        VTEXDioDataWidth8(1000, "ShortWord (8 bits)"),
        VTEXDioDataWidth16(1001, "Word (16 bits)"),
        VTEXDioDataWidth32(1002, "LongWord (32 bits)");

        private final int intValue;
        private final String stringValue;

        VTEXDioDataWidthEnum(Object... args) {
            Integer intValue = Integer.MIN_VALUE;
            String stringValue = "";

            for (Object arg : args)
                if (arg instanceof Integer)
                    intValue = (Integer)arg;
                else if (arg instanceof String)
                    stringValue = (String)arg;

            this.intValue = intValue;
            this.stringValue = stringValue;
        }

        public int intValue() {
            return intValue;
        }

        @Override
        public String toString() {
            return stringValue;
        }
    }

    // Uses exactly the same three codes and labels as VTEXDioSoftwareTriggerEnum, so neither
    // toString() nor intValue() tells the two types apart.
    public enum VTEXDioPatternModeEnum implements Client.IntValue {

        VTEXDioPatternModeBoth(1000, "Pattern Generation and Pattern Acquisition"),
        VTEXDioPatternModeGeneration(1001, "Pattern Generation Only"),
        VTEXDioPatternModeAcquisition(1002, "Pattern Acquisition Only");

        private final int intValue;
        private final String stringValue;

        VTEXDioPatternModeEnum(Object... args) {
            Integer intValue = Integer.MIN_VALUE;
            String stringValue = "";

            for (Object arg : args)
                if (arg instanceof Integer)
                    intValue = (Integer)arg;
                else if (arg instanceof String)
                    stringValue = (String)arg;

            this.intValue = intValue;
            this.stringValue = stringValue;
        }

        public int intValue() {
            return intValue;
        }

        @Override
        public String toString() {
            return stringValue;
        }
    }

    // Constructed the same way as VTEXDioPatternModeEnum; it matches that enum in code and label,
    // constant for constant.
    public enum VTEXDioSoftwareTriggerEnum implements Client.IntValue {

        VTEXDioSoftwareTriggerBoth(1000, "Pattern Generation and Pattern Acquisition"),
        VTEXDioSoftwareTriggerGeneration(1001, "Pattern Generation Only"),
        VTEXDioSoftwareTriggerAcquisition(1002, "Pattern Acquisition Only");

        private final int intValue;
        private final String stringValue;

        VTEXDioSoftwareTriggerEnum(Object... args) {
            Integer intValue = Integer.MIN_VALUE;
            String stringValue = "";

            for (Object arg : args)
                if (arg instanceof Integer)
                    intValue = (Integer)arg;
                else if (arg instanceof String)
                    stringValue = (String)arg;

            this.intValue = intValue;
            this.stringValue = stringValue;
        }

        public int intValue() {
            return intValue;
        }

        @Override
        public String toString() {
            return stringValue;
        }
    }

    // Two constants, 1000 "Stop" and 1001 "Overwrite", built by the same type-based constructor.
    public enum VTEXDioFifoLoopbackEnum implements Client.IntValue {

        VTEXDioFifoStop(1000, "Stop"),
        VTEXDioFifoOverwrite(1001, "Overwrite");

        private final int intValue;
        private final String stringValue;

        VTEXDioFifoLoopbackEnum(Object... args) {
            Integer intValue = Integer.MIN_VALUE;
            String stringValue = "";

            for (Object arg : args)
                if (arg instanceof Integer)
                    intValue = (Integer)arg;
                else if (arg instanceof String)
                    stringValue = (String)arg;

            this.intValue = intValue;
            this.stringValue = stringValue;
        }

        public int intValue() {
            return intValue;
        }

        @Override
        public String toString() {
            return stringValue;
        }
    }

    // Codes are not contiguous: 2 and 3, then 1000 to 1007. A code cannot serve as an array index
    // or be derived from ordinal(). Each backplane constant's code is 1000 plus its line number,
    // for example VTEXDioTriggerSourceBPL5 gives 1000 + 5 = 1005.
    public enum VTEXDioTriggerSourceEnum implements Client.IntValue {

        VTEXDioTriggerSourceExternal(2, "Front Panel"),
        VTEXDioTriggerSourceSwTrigFunc(3, "Software Trigger"),
        VTEXDioTriggerSourceBPL0(1000, "Backplane Line 0"),
        VTEXDioTriggerSourceBPL1(1001, "Backplane Line 1"),
        VTEXDioTriggerSourceBPL2(1002, "Backplane Line 2"),
        VTEXDioTriggerSourceBPL3(1003, "Backplane Line 3"),
        VTEXDioTriggerSourceBPL4(1004, "Backplane Line 4"),
        VTEXDioTriggerSourceBPL5(1005, "Backplane Line 5"),
        VTEXDioTriggerSourceBPL6(1006, "Backplane Line 6"),
        VTEXDioTriggerSourceBPL7(1007, "Backplane Line 7");

        private final int intValue;
        private final String stringValue;

        VTEXDioTriggerSourceEnum(Object... args) {
            Integer intValue = Integer.MIN_VALUE;
            String stringValue = "";

            for (Object arg : args)
                if (arg instanceof Integer)
                    intValue = (Integer)arg;
                else if (arg instanceof String)
                    stringValue = (String)arg;

            this.intValue = intValue;
            this.stringValue = stringValue;
        }

        public int intValue() {
            return intValue;
        }

        @Override
        public String toString() {
            return stringValue;
        }
    }

    //
    // constants
    //

    public static final int MAX_PATTERN_TRANSMISSION_WORDS = 4096;
    // Named with a millisecond unit; nothing in the shown code reads or enforces it.
    public static final int DIO_MAX_TIMEOUT_MSEC = 60000;
    // Plain int limits that the compiler inlines into callers, so changing one requires
    // recompiling the code that uses it.
    public static final int DIO_MAX_ASYNC_FIFO_RESPONSE = 150;
    public static final int DIO_MAX_PATTERN_FIFO_RESPONSE = 200;

    // The private constructor is the only one, so the class exists only for its nested types and
    // static fields.
    private DioConstants() {
        // prevent instantiation of the class
    }
}
