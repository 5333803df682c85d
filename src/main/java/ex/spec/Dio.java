/*
 * Defines the message templates for a family of digital I/O operations, one request and one
 * response per operation, each exposed through Client.OperationTemplate. Req gives each request
 * its opcode and the types of its arguments, and Resp gives the matching response its opcode and
 * the types of the values it carries. Each Resp opcode is the negated request opcode minus one, so
 * 0x080000 pairs with -0x080001 and 0x080054 with -0x080055. The enum names match one for one
 * between the two. The int constants name positions in those type arrays: request arguments start
 * at 0, while every response begins with an Integer at index 0 and its named values start at 1.
 */
package ex.spec;

import ex.Client;

// @formatter:off
//CHECKSTYLE:OFF
public class Dio {
	/**
	 * The private constructor keeps the outer class from being instantiated, so it serves only as
	 * a holder for the two enums.
	 */
	private Dio() {}
	/**
	 * Each constant carries an opcode and a list of argument types. No constant sets a return
	 * index or value, so getRetIndex is -1 and getRetVal is null for every request.
	 */
	public enum Req implements Client.OperationTemplate {
		/**
		 * With no types listed, Java picks the single-int constructor, so getArgs returns null
		 * here rather than an empty array. Callers must allow for null on every no-argument
		 * request.
		 */
		dioNull(0x080000),
		dioSetImmAsyncPolarity(0x080001, Integer.class, Integer.class),
		// dioGetImmAsyncPolarity return: polarity
		dioGetImmAsyncPolarity(0x080002, Integer.class),
		dioSetImmAsyncDirection(0x080003, Integer.class, Integer.class),
		// dioGetImmAsyncDirection return: direction
		dioGetImmAsyncDirection(0x080004, Integer.class),
		dioSetImmAsyncVoltageRange(0x080005, Integer.class, Double.class),
		// dioGetImmAsyncVoltageRange return: voltRes
		dioGetImmAsyncVoltageRange(0x080006, Integer.class),
		dioSetImmAsyncVoltageSource(0x080007, Integer.class, Integer.class),
		// dioGetImmAsyncVoltageSource return: voltage
		dioGetImmAsyncVoltageSource(0x080008, Integer.class),
		dioSetAsyncTriggerSource(0x080009, Integer.class),
		// dioGetAsyncTriggerSource return: source
		dioGetAsyncTriggerSource(0x08000a),
		dioAsyncReading(0x08000b),
		// dioGetAsyncFifoCount return: count
		dioGetAsyncFifoCount(0x08000c),
		dioAsyncFifoClear(0x08000d),
		/**
		 * Takes two Integer arguments, pages at index 0 and timeout at index 1. The six values
		 * named in the comment below sit at response indices 1 to 6, after the leading Integer,
		 * which gives the seven types listed in Resp.
		 */
		dioDeprecatedAsyncFifoRead(0x08000e, Integer.class, Integer.class),
		// dioDeprecatedAsyncFifoRead return: numpages, TimeSeconds, TimeFraction, PortData, PortConfiguration, overCurrent
		dioSetAsyncFifoLoopback(0x08000f, Integer.class),
		dioGetAsyncFifoLoopback(0x080010),
		dioSetPatternClock(0x080011, Double.class),
		dioGetPatternClock(0x080012),
		dioSetPatternClockSource(0x080013, Integer.class),
		dioGetPatternClockSource(0x080014),
		dioSetPatternClockOutput(0x080015, Boolean.class),
		dioGetPatternClockOutput(0x080016),
		dioSoftwareTrigger(0x080017, Integer.class),
		dioSetPatternGenVoltageRange(0x080018, Double.class),
		dioGetPatternGenVoltageRange(0x080019),
		dioSetPatternGenPolarity(0x08001a, Integer.class),
		dioGetPatternGenPolarity(0x08001b),
		dioSetPatternGenGatePolarity(0x08001c, Integer.class),
		dioGetPatternGenGatePolarity(0x08001d),
		dioSetPatternGenLoopback(0x08001e, Integer.class),
		dioGetPatternGenLoopback(0x08001f),
		dioSetPatternGenTriggerSource(0x080020, Integer.class),
		dioGetPatternGenTriggerSource(0x080021),
		/**
		 * Passes the end state as a single int array at argument index 0, not as a boxed scalar.
		 */
		dioSetPatternGenEndState(0x080022, int[].class),
		dioGetPatternGenEndState(0x080023),
		dioSetPatternGenNumPatterns(0x080024, Integer.class),
		dioGetPatternGenNumPatterns(0x080025),
		dioGetPatternGenNumUserPatterns(0x080026),
		/**
		 * Sends a whole pattern in one request: an Integer pattern number at index 0 and the int
		 * array of pattern data at index 1.
		 */
		dioLoadPattern(0x080027, Integer.class, int[].class),
		// dioRetrievePattern return: PatternData
		dioRetrievePattern(0x080028, Integer.class),
		dioSetCurrentPattern(0x080029, Integer.class),
		dioGetCurrentPattern(0x08002a),
		dioUNUSEDSelectPattern(0x08002b, Integer.class),
		dioPatternGenArm(0x08002c),
		dioGetPatternGenArm(0x08002d),
		dioGetPatternGenTriggered(0x08002e),
		dioPatternGenAbort(0x08002f),
		dioSetPatternAcqVoltageRange(0x080030, Double.class),
		dioGetPatternAcqVoltageRange(0x080031),
		dioSetPatternAcqPolarity(0x080032, Integer.class),
		dioGetPatternAcqPolarity(0x080033),
		dioSetPatternAcqGatePolarity(0x080034, Integer.class),
		dioGetPatternAcqGatePolarity(0x080035),
		dioSetPatternAcqTriggerSource(0x080036, Integer.class),
		dioGetPatternAcqTriggerSource(0x080037),
		dioSetPatternAcqLoopback(0x080038, Integer.class),
		dioGetPatternAcqLoopback(0x080039),
		dioPatternAcqArm(0x08003a),
		dioGetPatternAcqArm(0x08003b),
		dioGetPatternAcqTriggered(0x08003c),
		dioPatternAcqAbort(0x08003d),
		dioGetPatternAcqFifoCount(0x08003e),
		dioPatternAcqFifoClear(0x08003f),
		dioPatternAcqFifoRead(0x080040, Integer.class, Integer.class),
		dioSetMode(0x080041, Integer.class),
		dioGetMode(0x080042),
		dioSetPatternMode(0x080043, Integer.class),
		dioGetPatternMode(0x080044),
		dioSetAsynchronousMode(0x080045, Integer.class),
		dioGetAsynchronousMode(0x080046),
		dioGetLatchedOverCurrent(0x080047, Integer.class),
		dioGetSensedOverCurrent(0x080048, Integer.class),
		dioResetOverCurrent(0x080049, Integer.class),
		dioGetNumPorts(0x08004a),
		/**
		 * Both arguments are int arrays: port numbers at index 0 and port data at index 1. The
		 * response carries only its leading Integer.
		 */
		dioSetPortData(0x08004b, int[].class, int[].class),
		dioGetPortData(0x08004c, int[].class),
		/**
		 * Pattern loading can also be done in three requests. dioStartLoadPattern takes an id and
		 * a length, dioFillPattern takes a number and an int array, and dioEndLoadPattern takes
		 * the id alone.
		 */
		dioStartLoadPattern(0x08004d, Integer.class, Integer.class),
		dioFillPattern(0x08004e, Integer.class, int[].class),
		dioEndLoadPattern(0x08004f, Integer.class),
		/**
		 * Opcode 0x080050 sits after the deprecated read at 0x08000e. Its arguments are a sample
		 * count at index 0 and a maximum time in milliseconds at index 1. The response carries ten
		 * types.
		 */
		dioAsyncFifoRead(0x080050, Integer.class, Integer.class),
		dioStartRetrievePattern(0x080051, Integer.class),
		dioFillRetrievePattern(0x080052, Integer.class, Integer.class),
		dioGetMaxPatternLength(0x080053),
		/**
		 * This is the last request, 0x080054, and its response opcode is -0x080055. The two
		 * Integer arguments are the mode and the pattern mode.
		 */
		dioGetVoltages(0x080054, Integer.class, Integer.class)
		;
		
		// indices into the request arguments
		public static final int
			dioSetImmAsyncPolarity_port = 0,
			/**
			 * Each name joins the operation to its argument. For example,
			 * dioSetImmAsyncPolarity_polarity = 1 refers to the second Integer.class in that
			 * constant's type list.
			 */
			dioSetImmAsyncPolarity_polarity = 1,
			
			dioGetImmAsyncPolarity_port = 0,
			
			dioSetImmAsyncDirection_port = 0,
			dioSetImmAsyncDirection_direction = 1,
			
			dioGetImmAsyncDirection_port = 0,
			
			dioSetImmAsyncVoltageRange_port = 0,
			dioSetImmAsyncVoltageRange_voltRes = 1,
			
			dioGetImmAsyncVoltageRange_port = 0,
			
			dioSetImmAsyncVoltageSource_port = 0,
			dioSetImmAsyncVoltageSource_voltage = 1,
			
			dioGetImmAsyncVoltageSource_port = 0,
			
			dioSetAsyncTriggerSource_source = 0,
			
			/**
			 * These constants are not in opcode order. The dioAsyncFifoRead indices come before
			 * the deprecated read here, even though that operation is declared near the end of the
			 * enum.
			 */
			dioAsyncFifoRead_sampleCount = 0,
			dioAsyncFifoRead_MaxTimeMilliseconds = 1,
			
			dioDeprecatedAsyncFifoRead_pages = 0,
			dioDeprecatedAsyncFifoRead_timeout = 1,
			
			dioSetAsyncFifoLoopback_loopback = 0,
			
			dioSetPatternClock_clock = 0,
			
			dioSetPatternClockSource_clock = 0,
			
			dioSetPatternClockOutput_output = 0,
			
			dioSoftwareTrigger_trigger = 0,
			
			dioSetPatternGenVoltageRange_voltage = 0,
			
			dioSetPatternGenPolarity_polarity = 0,
			
			dioSetPatternGenGatePolarity_polarity = 0,
			
			dioSetPatternGenLoopback_loopback = 0,
			
			dioSetPatternGenTriggerSource_source = 0,
			
			dioSetPatternGenEndState_state = 0,
			
			dioSetPatternGenNumPatterns_count = 0,
			
			dioLoadPattern_PatternNum = 0,
			dioLoadPattern_PatternData = 1,
			
			dioRetrievePattern_PatternNum = 0,
			
			dioSetCurrentPattern_pattern = 0,
			
			dioUNUSEDSelectPattern_PatternNum = 0,
			
			// dioPatternGenArm
			
			// dioPatternGenAbort
			
			dioSetPatternAcqVoltageRange_voltage = 0,
			
			dioSetPatternAcqPolarity_polarity = 0,
			
			dioSetPatternAcqGatePolarity_polarity = 0,
			
			dioSetPatternAcqTriggerSource_source = 0,
			
			dioSetPatternAcqLoopback_loopback = 0,
			
			// dioPatternAcqArm
			
			// dioPatternAcqFifoClear
			
			dioPatternAcqFifoRead_count = 0,
			dioPatternAcqFifoRead_timeout = 1,
			
			dioSetMode_mode = 0,
			
			dioSetPatternMode_mode = 0,
			
			dioSetAsynchronousMode_mode = 0,
			
			dioGetLatchedOverCurrent_port = 0,
			
			dioGetSensedOverCurrent_port = 0,
			
			dioResetOverCurrent_port = 0,
			
			// dioGetNumPorts
			
			dioSetPortData_portNumberArray = 0,
			dioSetPortData_portDataArray = 1,
			
			dioGetPortData_portNumberArray = 0,
			
			dioStartLoadPattern_patternId = 0,
			dioStartLoadPattern_patternLen = 1,
			
			dioFillPattern_PatternNum = 0,
			dioFillPattern_PatternData = 1,
			
			dioEndLoadPattern_patternId = 0,
			
			dioStartRetrievePattern_patternId = 0,
			
			dioFillRetrievePattern_patternId = 0,
			dioFillRetrievePattern_read_length = 1,
			
			dioGetVoltages_mode = 0,
			dioGetVoltages_patternMode = 1
			
			// nothing
			;
		
		/**
		 * The identifier returned by getOpcode. Request opcodes run upward from 0x080000 in
		 * declaration order.
		 */
		private final int opcode;
		/**
		 * Types of the request arguments in positional order. This array is null for constants
		 * declared with the opcode alone.
		 */
		private final Class<?>[] args;
		/**
		 * Always -1 for requests, set by the varargs constructor.
		 */
		private final int retIndex;
		/**
		 * Always null for requests.
		 */
		private final Object retVal;
		
		/**
		 * The cast makes this call reach the varargs constructor with a null array instead of an
		 * empty one, which is why getArgs can return null.
		 */
		private Req(int opcode) {
			this(opcode, (Class<?>[])null);
		}
		/**
		 * Fixes the return index at -1 and the return value at null before passing on to the full
		 * constructor.
		 */
		private Req(int opcode, Class<?>... args) {
			this(opcode, -1, null, args);
		}
		/**
		 * Stores all four fields. Request constants reach it only through the two shorter
		 * constructors.
		 */
		private Req(int opcode, int retIndex, Object retVal, Class<?>... args) {
			this.opcode = opcode;
			this.args = args;
			this.retIndex = retIndex;
			this.retVal = retVal;
		}
		@Override
		public final int getOpcode() {
			return opcode;
		}
		@Override
		public final Class<?>[] getArgs() {
			// Returns the stored array itself, not a copy. A caller that writes into it changes
			// the types that every later user of this constant sees.
			return this.args;
		}
		@Override
		public final int getRetIndex() {
			return this.retIndex;
		}
		@Override
		public final Object getRetVal() {
			return this.retVal;
		}
	}
	
	/**
	 * Every constant passes 0 and 0 as return index and value, followed by its value types. For
	 * example, dioGetNumPorts answers request 0x08004a with opcode -0x08004b, a leading Integer,
	 * and the port count at index 1.
	 */
	public enum Resp implements Client.OperationTemplate {
		/**
		 * The matching request takes no arguments, yet the response still carries one Integer at
		 * index 0.
		 */
		dioNull(-0x080001, 0, 0, Integer.class),
		dioSetImmAsyncPolarity(-0x080002, 0, 0, Integer.class),
		dioGetImmAsyncPolarity(-0x080003, 0, 0, Integer.class, Integer.class),
		dioSetImmAsyncDirection(-0x080004, 0, 0, Integer.class),
		dioGetImmAsyncDirection(-0x080005, 0, 0, Integer.class, Integer.class),
		dioSetImmAsyncVoltageRange(-0x080006, 0, 0, Integer.class),
		dioGetImmAsyncVoltageRange(-0x080007, 0, 0, Integer.class, Double.class),
		dioSetImmAsyncVoltageSource(-0x080008, 0, 0, Integer.class),
		dioGetImmAsyncVoltageSource(-0x080009, 0, 0, Integer.class, Integer.class),
		dioSetAsyncTriggerSource(-0x08000a, 0, 0, Integer.class),
		dioGetAsyncTriggerSource(-0x08000b, 0, 0, Integer.class, Integer.class),
		dioAsyncReading(-0x08000c, 0, 0, Integer.class),
		dioGetAsyncFifoCount(-0x08000d, 0, 0, Integer.class, Integer.class),
		dioAsyncFifoClear(-0x08000e, 0, 0, Integer.class),
		/**
		 * Seven types: the leading Integer, then numpages, two double arrays for time seconds and
		 * fraction, and three int arrays, at indices 1 to 6.
		 */
		dioDeprecatedAsyncFifoRead(-0x08000f, 0, 0, Integer.class, Integer.class, double[].class, double[].class, int[].class, int[].class, int[].class),
		dioSetAsyncFifoLoopback(-0x080010, 0, 0, Integer.class),
		dioGetAsyncFifoLoopback(-0x080011, 0, 0, Integer.class, Integer.class),
		dioSetPatternClock(-0x080012, 0, 0, Integer.class),
		dioGetPatternClock(-0x080013, 0, 0, Integer.class, Double.class),
		dioSetPatternClockSource(-0x080014, 0, 0, Integer.class),
		dioGetPatternClockSource(-0x080015, 0, 0, Integer.class, Integer.class),
		dioSetPatternClockOutput(-0x080016, 0, 0, Integer.class),
		/**
		 * This getter returns a Boolean at index 1, while its setter request takes a Boolean
		 * argument.
		 */
		dioGetPatternClockOutput(-0x080017, 0, 0, Integer.class, Boolean.class),
		dioSoftwareTrigger(-0x080018, 0, 0, Integer.class),
		dioSetPatternGenVoltageRange(-0x080019, 0, 0, Integer.class),
		dioGetPatternGenVoltageRange(-0x08001a, 0, 0, Integer.class, Double.class),
		dioSetPatternGenPolarity(-0x08001b, 0, 0, Integer.class),
		dioGetPatternGenPolarity(-0x08001c, 0, 0, Integer.class, Integer.class),
		dioSetPatternGenGatePolarity(-0x08001d, 0, 0, Integer.class),
		dioGetPatternGenGatePolarity(-0x08001e, 0, 0, Integer.class, Integer.class),
		dioSetPatternGenLoopback(-0x08001f, 0, 0, Integer.class),
		dioGetPatternGenLoopback(-0x080020, 0, 0, Integer.class, Integer.class),
		dioSetPatternGenTriggerSource(-0x080021, 0, 0, Integer.class),
		dioGetPatternGenTriggerSource(-0x080022, 0, 0, Integer.class, Integer.class),
		dioSetPatternGenEndState(-0x080023, 0, 0, Integer.class),
		/**
		 * The end state comes back as an int array, matching the array the setter sends.
		 */
		dioGetPatternGenEndState(-0x080024, 0, 0, Integer.class, int[].class),
		dioSetPatternGenNumPatterns(-0x080025, 0, 0, Integer.class),
		dioGetPatternGenNumPatterns(-0x080026, 0, 0, Integer.class, Integer.class),
		dioGetPatternGenNumUserPatterns(-0x080027, 0, 0, Integer.class, Integer.class),
		dioLoadPattern(-0x080028, 0, 0, Integer.class),
		dioRetrievePattern(-0x080029, 0, 0, Integer.class, int[].class),
		dioSetCurrentPattern(-0x08002a, 0, 0, Integer.class),
		dioGetCurrentPattern(-0x08002b, 0, 0, Integer.class, Integer.class),
		dioUNUSEDSelectPattern(-0x08002c, 0, 0, Integer.class),
		dioPatternGenArm(-0x08002d, 0, 0, Integer.class),
		dioGetPatternGenArm(-0x08002e, 0, 0, Integer.class, Boolean.class),
		dioGetPatternGenTriggered(-0x08002f, 0, 0, Integer.class, Boolean.class),
		dioPatternGenAbort(-0x080030, 0, 0, Integer.class),
		dioSetPatternAcqVoltageRange(-0x080031, 0, 0, Integer.class),
		dioGetPatternAcqVoltageRange(-0x080032, 0, 0, Integer.class, Double.class),
		dioSetPatternAcqPolarity(-0x080033, 0, 0, Integer.class),
		dioGetPatternAcqPolarity(-0x080034, 0, 0, Integer.class, Integer.class),
		dioSetPatternAcqGatePolarity(-0x080035, 0, 0, Integer.class),
		dioGetPatternAcqGatePolarity(-0x080036, 0, 0, Integer.class, Integer.class),
		dioSetPatternAcqTriggerSource(-0x080037, 0, 0, Integer.class),
		dioGetPatternAcqTriggerSource(-0x080038, 0, 0, Integer.class, Integer.class),
		dioSetPatternAcqLoopback(-0x080039, 0, 0, Integer.class),
		dioGetPatternAcqLoopback(-0x08003a, 0, 0, Integer.class, Integer.class),
		dioPatternAcqArm(-0x08003b, 0, 0, Integer.class),
		dioGetPatternAcqArm(-0x08003c, 0, 0, Integer.class, Boolean.class),
		dioGetPatternAcqTriggered(-0x08003d, 0, 0, Integer.class, Boolean.class),
		dioPatternAcqAbort(-0x08003e, 0, 0, Integer.class),
		dioGetPatternAcqFifoCount(-0x08003f, 0, 0, Integer.class, Integer.class),
		dioPatternAcqFifoClear(-0x080040, 0, 0, Integer.class),
		/**
		 * Returns the leading Integer, the number of returned pages at index 1, and the page data
		 * as an int array at index 2.
		 */
		dioPatternAcqFifoRead(-0x080041, 0, 0, Integer.class, Integer.class, int[].class),
		dioSetMode(-0x080042, 0, 0, Integer.class),
		dioGetMode(-0x080043, 0, 0, Integer.class, Integer.class),
		dioSetPatternMode(-0x080044, 0, 0, Integer.class),
		dioGetPatternMode(-0x080045, 0, 0, Integer.class, Integer.class),
		dioSetAsynchronousMode(-0x080046, 0, 0, Integer.class),
		dioGetAsynchronousMode(-0x080047, 0, 0, Integer.class, Integer.class),
		dioGetLatchedOverCurrent(-0x080048, 0, 0, Integer.class, Integer.class),
		dioGetSensedOverCurrent(-0x080049, 0, 0, Integer.class, Integer.class),
		dioResetOverCurrent(-0x08004a, 0, 0, Integer.class),
		dioGetNumPorts(-0x08004b, 0, 0, Integer.class, Integer.class),
		dioSetPortData(-0x08004c, 0, 0, Integer.class),
		/**
		 * Returns two int arrays: the port numbers at index 1 and the port data at index 2.
		 */
		dioGetPortData(-0x08004d, 0, 0, Integer.class, int[].class, int[].class),
		dioStartLoadPattern(-0x08004e, 0, 0, Integer.class),
		dioFillPattern(-0x08004f, 0, 0, Integer.class),
		dioEndLoadPattern(-0x080050, 0, 0, Integer.class),
		/**
		 * Ten types. Indices 1 to 9 map to the dioAsyncFifoRead_* constants, from numPages through
		 * OverCurrent, and PortVoltage at index 5 is the only double array.
		 */
		dioAsyncFifoRead(-0x080051, 0, 0, Integer.class, Integer.class, int[].class, int[].class, int[].class, double[].class, int[].class, int[].class, int[].class, int[].class),
		dioStartRetrievePattern(-0x080052, 0, 0, Integer.class, Integer.class),
		dioFillRetrievePattern(-0x080053, 0, 0, Integer.class, int[].class),
		dioGetMaxPatternLength(-0x080054, 0, 0, Integer.class, Integer.class),
		/**
		 * Java allows the trailing comma before the semicolon that ends the constant list.
		 */
		dioGetVoltages(-0x080055, 0, 0, Integer.class, double[].class),
		;
		
		// indices into the response values
		public static final int
		
			dioGetImmAsyncPolarity_polarity = 1,
			
			dioGetImmAsyncDirection_direction = 1,
			
			dioGetImmAsyncVoltageRange_voltRes = 1,
			
			dioGetImmAsyncVoltageSource_voltage = 1,
			
			dioGetAsyncTriggerSource_source = 1,
			
			dioGetAsyncFifoCount_count = 1,
			
			/**
			 * These six indices give one position to each non-leading type in the deprecated read
			 * response, in declaration order.
			 */
			dioDeprecatedAsyncFifoRead_numpages = 1,
			dioDeprecatedAsyncFifoRead_TimeSeconds = 2,
			dioDeprecatedAsyncFifoRead_TimeFraction = 3,
			dioDeprecatedAsyncFifoRead_PortData = 4,
			dioDeprecatedAsyncFifoRead_PortConfiguration = 5,
			dioDeprecatedAsyncFifoRead_overCurrent = 6,
			
			dioGetAsyncFifoLoopback_loopback = 1,
			
			dioGetPatternClock_clock = 1,
			
			dioGetPatternClockSource_clock = 1,
			
			dioGetPatternClockOutput_output = 1,
			
			dioGetPatternGenVoltageRange_voltage = 1,
			
			dioGetPatternGenPolarity_polarity = 1,
			
			dioGetPatternGenGatePolarity_polarity = 1,
			
			dioGetPatternGenLoopback_loopback = 1,
			
			dioGetPatternGenTriggerSource_source = 1,
			
			dioGetPatternGenEndState_state = 1,
			
			dioGetPatternGenNumPatterns_count = 1,
			
			dioGetPatternGenNumUserPatterns_count = 1,
			
			dioRetrievePattern_PatternData = 1,
			
			dioGetCurrentPattern_pattern = 1,
			
			dioGetPatternGenArm_arm = 1,
			dioGetPatternGenTriggered_triggered = 1,
			
			dioGetPatternAcqVoltageRange_voltage = 1,
			
			dioGetPatternAcqPolarity_polarity = 1,
			
			dioGetPatternAcqGatePolarity_polarity = 1,
			
			dioGetPatternAcqTriggerSource_source = 1,
			
			dioGetPatternAcqLoopback_loopback = 1,
			
			dioGetPatternAcqArm_armed = 1,
			dioGetPatternAcqTriggered_triggered = 1,
			
			dioGetPatternAcqFifoCount_count = 1,
			
			/**
			 * returnedPages refers to the second Integer and pageData to the int array that
			 * follows it.
			 */
			dioPatternAcqFifoRead_returnedPages = 1,
			dioPatternAcqFifoRead_pageData = 2,
			
			dioGetMode_mode = 1,
			
			dioGetPatternMode_mode = 1,
			
			dioGetAsynchronousMode_mode = 1,
			
			dioGetLatchedOverCurrent_overCurrent = 1,
			
			dioGetSensedOverCurrent_overCurrent = 1,
			
			// dioGetNumPorts
			
			dioGetNumPorts_ports = 1,
			
			// dioSetPortData
			
			dioGetPortData_portNumberArray = 1,
			dioGetPortData_portDataArray = 2,
			
			/**
			 * The time is split into seconds (index 2) and nanoseconds (index 3). The deprecated
			 * read names its index 3 TimeFraction instead.
			 */
			dioAsyncFifoRead_numPages = 1,
			dioAsyncFifoRead_TimeSeconds = 2,
			dioAsyncFifoRead_TimeNanoseconds = 3,
			dioAsyncFifoRead_PortData = 4,
			dioAsyncFifoRead_PortVoltage = 5,
			dioAsyncFifoRead_UserVoltage = 6,
			dioAsyncFifoRead_PortPolarity = 7,
			dioAsyncFifoRead_PortDirection = 8,
			dioAsyncFifoRead_OverCurrent = 9,
			
			dioStartRetrievePattern_patternSize = 1,
			
			dioFillRetrievePattern_pattern = 1,
			
			dioGetMaxPatternLength_len = 1,
			
			/**
			 * The voltages come back as a double array at index 1.
			 */
			dioGetVoltages_voltages = 1
			
			// nothing
			;
		
		/**
		 * The identifier returned by getOpcode. It is negative for every response constant.
		 */
		private final int opcode;
		private final Class<?>[] args;
		/**
		 * Set to 0 by every response constant, unlike the -1 used by requests.
		 */
		private final int retIndex;
		/**
		 * Every constant passes the literal 0, which is boxed to an Integer with value 0.
		 */
		private final Object retVal;
		
		/**
		 * Sends a null type array through the cast, the same way Req does. No response constant
		 * uses this constructor.
		 */
		private Resp(int opcode) {
			this(opcode, (Class<?>[])null);
		}
		private Resp(int opcode, Class<?>... args) {
			this(opcode, -1, null, args);
		}
		/**
		 * Each constant lists two ints before its types, so Java selects this constructor directly
		 * instead of the varargs one that would set -1 and null.
		 */
		private Resp(int opcode, int retIndex, Object retVal, Class<?>... args) {
			this.opcode = opcode;
			this.args = args;
			this.retIndex = retIndex;
			this.retVal = retVal;
		}
		@Override
		public final int getOpcode() {
			return opcode;
		}
		@Override
		public final Class<?>[] getArgs() {
			// Returns the stored array itself, so a caller's changes to it are shared by everyone
			// who uses this constant.
			return this.args;
		}
		@Override
		public final int getRetIndex() {
			return this.retIndex;
		}
		@Override
		public final Object getRetVal() {
			return this.retVal;
		}
	}
}
//CHECKSTYLE:ON
// @formatter:on
