package ex.dio;

import ex.Client;
import ex.Client.Operation;
import ex.Slot;
import ex.spec.Dio;
import ex.spec.DioConstants.VTEXDioAsyncEnum;
import ex.spec.DioConstants.VTEXDioClockSourceEnum;
import ex.spec.DioConstants.VTEXDioDirectionEnum;
import ex.spec.DioConstants.VTEXDioFifoLoopbackEnum;
import ex.spec.DioConstants.VTEXDioGatePolarityEnum;
import ex.spec.DioConstants.VTEXDioModeEnum;
import ex.spec.DioConstants.VTEXDioPatternModeEnum;
import ex.spec.DioConstants.VTEXDioPolarityEnum;
import ex.spec.DioConstants.VTEXDioSoftwareTriggerEnum;
import ex.spec.DioConstants.VTEXDioTriggerSourceEnum;
import ex.spec.DioConstants.VTEXDioVoltageSourceEnum;
import ex.spec.DioErrors;

import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Vector;

import static ex.Client.opCreate;
import static ex.platform.PlatformCore.valueOf;
import static ex.spec.DioConstants.MAX_PATTERN_TRANSMISSION_WORDS;
import static ex.util.Arrays.primitive;

/**
 * Helper library for the Dio.*.
 * <p>
 * Contains a set of functions which can be used to send common enquires to the digital IO card.
 *
 */
public class DioCore {

    /**
     * A container class that holds all of the information about the ports.
     * <p>
     * The directions, polarities, sources, voltages, OCs and data lists hold one entry per port,
     * with the list indexes aligned with the port numbers on the chassis.
     * voltagesPossible holds the voltages that can be selected.
     * A data entry is null if the data of that port could not be read.
     */
    static public class PortData {

        public Vector<VTEXDioDirectionEnum> directions = new Vector<VTEXDioDirectionEnum>();

        public Vector<VTEXDioPolarityEnum> polarities = new Vector<VTEXDioPolarityEnum>();

        public Vector<VTEXDioVoltageSourceEnum> sources = new Vector<VTEXDioVoltageSourceEnum>();

        public Vector<Double> voltagesPossible = new Vector<Double>();

        public Vector<Double> voltages = new Vector<Double>();

        public Vector<Integer> data = new Vector<Integer>();

        public Vector<Boolean> OCs = new Vector<Boolean>();


        public PortData() {
        }

        /**
         * Populates the arrays with the data retrieved the DIO card.
         *
         * @param client The session client
         * @param slot The card slot
         * @param numChans The number of possible ports for the card
         */
        public void get(Client client, int slot, int numChans) throws IOException {

            // All lists are cleared first, so calling get again replaces the previous snapshot
            // instead of appending to it.
            directions.clear();
            polarities.clear();
            sources.clear();
            voltagesPossible.clear();
            voltages.clear();
            data.clear();
            OCs.clear();

            // Five per-port queries go in one batch. Each response sits at the same index as its
            // request in sendOps, and recvOps[n] is read accordingly.
            for (int port=0; port < numChans; ++port) {
                Operation[] sendOps = {opCreate(Dio.Req.dioGetImmAsyncDirection, port),
                        opCreate(Dio.Req.dioGetImmAsyncPolarity, port),
                        opCreate(Dio.Req.dioGetImmAsyncVoltageSource, port),
                        opCreate(Dio.Req.dioGetImmAsyncVoltageRange, port),
                        opCreate(Dio.Req.dioGetLatchedOverCurrent, port)};

                Operation[] recvOps = { opCreate(Dio.Resp.dioGetImmAsyncDirection),
                        opCreate(Dio.Resp.dioGetImmAsyncPolarity),
                        opCreate(Dio.Resp.dioGetImmAsyncVoltageSource),
                        opCreate(Dio.Resp.dioGetImmAsyncVoltageRange),
                        opCreate(Dio.Resp.dioGetLatchedOverCurrent)};

                client.opSendRecv(slot, sendOps, recvOps);

                int intValue = 0;

                // Argument 1 of each response holds the returned value.
                intValue = (Integer) recvOps[0].getArg(Dio.Resp.dioGetImmAsyncDirection_direction);
                directions.add(valueOf(VTEXDioDirectionEnum.values(), intValue));

                intValue = (Integer) recvOps[1].getArg(Dio.Resp.dioGetImmAsyncPolarity_polarity);
                polarities.add(valueOf(VTEXDioPolarityEnum.values(), intValue));

                intValue = (Integer) recvOps[2].getArg(Dio.Resp.dioGetImmAsyncVoltageSource_voltage);
                sources.add(valueOf(VTEXDioVoltageSourceEnum.values(), intValue));

                voltages.add((Double) recvOps[3].getArg(Dio.Resp.dioGetImmAsyncVoltageRange_voltRes));

                intValue = (Integer) recvOps[4].getArg(Dio.Resp.dioGetLatchedOverCurrent_overCurrent);
                // Any nonzero latched over-current value counts as true.
                OCs.add(Boolean.valueOf(intValue != 0));
            }

            // The selectable voltages are queried once for the card, using normal mode and both
            // pattern directions, not once per port.
            Operation[] VsendOps = { opCreate(Dio.Req.dioGetVoltages, VTEXDioModeEnum.VTEXDioModeNormal.intValue(),
                    VTEXDioPatternModeEnum.VTEXDioPatternModeBoth.intValue())};
            Operation[] VrecvOps = {opCreate(Dio.Resp.dioGetVoltages)};
            client.opSendRecv(slot, VsendOps, VrecvOps);

            double[] temp = (double[]) VrecvOps[0].getArg(Dio.Resp.dioGetVoltages_voltages);
            for (Double possible : temp) {
                voltagesPossible.add(possible);
            }

            // Each port is read in its own round trip, so a failing port only loses its own entry.
            // data stays index-aligned with the port number because a null is added in its place.
            for(int i =0; i < numChans; ++i) {
                Vector<Integer> portArray = new Vector<Integer>();
                portArray.add(i);

                Operation[] sendOps = {opCreate(Dio.Req.dioGetPortData, primitive(portArray))};
                Operation[] recvOps = {opCreate(Dio.Resp.dioGetPortData)};
                try {
                    client.opSendRecv(slot, sendOps, recvOps);
                    // The port data values are in argument 2 of the response. Index 0 belongs to
                    // the single port requested.
                    int[] portData = (int[]) recvOps[0].getArg(Dio.Resp.dioGetPortData_portDataArray);
                    data.add(portData[0]);
                } catch (IOException ie) {
                    data.add(null);
                }
            }
        }
    }

    /**
     * A container class that holds information about the pattern generation
     * <p>
     * Contains generic information about the pattern generation
     */
    static public class PatternCommonValues {

        /**
         * Frequency of pattern generation, double precision
         */
        public double freq = Double.NaN;

        /**
         * Generation mode, see dioConstants or Dio::dioSetPatternMode
         */
        public VTEXDioPatternModeEnum pattern = null;

        /**
         * Clock source, see dioConstatnts or Dio::dioSetPatternClockSource
         */
        public VTEXDioClockSourceEnum source = null;

        /**
         * If output clock signal at EXT pin is turned on
         */
        public boolean output = false;


        public PatternCommonValues(){}

        /**
         * Begins associating the member variables with the API pattern
         * generation related values.
         *
         * @param client The session client
         * @param slot The card slot
         */
        public void get(Client client, int slot) throws IOException {

            Operation[] getReqOps = { opCreate(Dio.Req.dioGetPatternMode),
                    opCreate(Dio.Req.dioGetPatternClockSource),
                    opCreate(Dio.Req.dioGetPatternClock),
                    opCreate(Dio.Req.dioGetPatternClockOutput) };

            Operation[] getRecvOps = { opCreate(Dio.Resp.dioGetPatternMode),
                    opCreate(Dio.Resp.dioGetPatternClockSource),
                    opCreate(Dio.Resp.dioGetPatternClock),
                    opCreate(Dio.Resp.dioGetPatternClockOutput) };

            client.opSendRecv(slot, getReqOps, getRecvOps);

            // Four queries go in one batch. The response indexes follow the request order above.
            int intValue = (Integer) getRecvOps[0].getArg(Dio.Resp.dioGetPatternMode_mode);
            pattern = valueOf(VTEXDioPatternModeEnum.values(), intValue);

            intValue = (Integer) getRecvOps[1].getArg(Dio.Resp.dioGetPatternClockSource_clock);
            source = valueOf(VTEXDioClockSourceEnum.values(), intValue);

            freq = (Double) getRecvOps[2].getArg(Dio.Resp.dioGetPatternClock_clock);

            // The clock output flag comes back as a Boolean, not as an int code.
            output = (Boolean) getRecvOps[3].getArg(Dio.Resp.dioGetPatternClockOutput_output);
        }
    }

    /**
     * A container class that holds information about the pattern generation
     * <p>
     * Contains generic information about the pattern generation
     */
    static public class PatternGenValues{

        public double voltage = Double.NaN;

        public VTEXDioGatePolarityEnum gatePolarity = null;

        public VTEXDioPolarityEnum polarity = null;

        public VTEXDioTriggerSourceEnum triggerSource = null;

        public VTEXDioFifoLoopbackEnum fifoLoopback = null;

        /**
         * These are defaults until get() fills them in.
         */
        public int numPatterns = 1;

        public int currentPattern = 0;

        public Vector<Double> voltages= new Vector<Double>();

        public PatternGenValues(){
        }

        /**
         * Begins associating the member variables with the API pattern
         * generation related values.
         *
         * @param client The session client
         * @param slot The card slot
         */
        public void get(Client client, int slot) throws IOException {

            // Eight queries go in one batch. The response indexes follow this request order. The
            // last query lists the voltages selectable in pattern generation mode.
            Operation[] getReqOps = { opCreate(Dio.Req.dioGetPatternGenVoltageRange),
                    opCreate(Dio.Req.dioGetPatternGenTriggerSource),
                    opCreate(Dio.Req.dioGetPatternGenPolarity),
                    opCreate(Dio.Req.dioGetPatternGenGatePolarity),
                    opCreate(Dio.Req.dioGetPatternGenNumPatterns),
                    opCreate(Dio.Req.dioGetCurrentPattern),
                    opCreate(Dio.Req.dioGetPatternGenLoopback),
                    opCreate(Dio.Req.dioGetVoltages, VTEXDioModeEnum.VTEXDioModePattern.intValue(),
                            VTEXDioPatternModeEnum.VTEXDioPatternModeGeneration.intValue()) };

            Operation[] getRecvOps = { opCreate(Dio.Resp.dioGetPatternGenVoltageRange),
                    opCreate(Dio.Resp.dioGetPatternGenTriggerSource),
                    opCreate(Dio.Resp.dioGetPatternGenPolarity),
                    opCreate(Dio.Resp.dioGetPatternGenGatePolarity),
                    opCreate(Dio.Resp.dioGetPatternGenNumPatterns),
                    opCreate(Dio.Resp.dioGetCurrentPattern),
                    opCreate(Dio.Resp.dioGetPatternGenLoopback),
                    opCreate(Dio.Resp.dioGetVoltages) };

            client.opSendRecv(slot, getReqOps, getRecvOps);

            voltage = (Double) getRecvOps[0].getArg(Dio.Resp.dioGetPatternGenVoltageRange_voltage);

            int intValue = (Integer) getRecvOps[1].getArg(Dio.Resp.dioGetPatternGenTriggerSource_source);
            triggerSource = valueOf(VTEXDioTriggerSourceEnum.values(), intValue);

            intValue = (Integer) getRecvOps[2].getArg(Dio.Resp.dioGetPatternGenPolarity_polarity);
            polarity = valueOf(VTEXDioPolarityEnum.values(), intValue);

            intValue = (Integer) getRecvOps[3].getArg(Dio.Resp.dioGetPatternGenGatePolarity_polarity);
            gatePolarity = valueOf(VTEXDioGatePolarityEnum.values(), intValue);

            // The pattern count and the current pattern index are read as plain integers, not as
            // enum codes.
            numPatterns = (Integer) getRecvOps[4].getArg(Dio.Resp.dioGetPatternGenNumPatterns_count);

            currentPattern = (Integer) getRecvOps[5].getArg(Dio.Resp.dioGetCurrentPattern_pattern);

            intValue = (Integer) getRecvOps[6].getArg(Dio.Resp.dioGetPatternGenLoopback_loopback);
            fifoLoopback = valueOf(VTEXDioFifoLoopbackEnum.values(), intValue);

            double[] volts =(double[]) getRecvOps[7].getArg(Dio.Resp.dioGetVoltages_voltages);
            // Cleared first, so calling get again replaces the list instead of appending to it.
            voltages.clear();
            for (Double v : volts) {
                voltages.add(v);
            }
        }
    }

    /**
     * A container class that holds information about the current pattern
     * <p>
     * contains, for a given pattern, the digital values sent to the
     * primary ac dc port, indicating if a high or low signal is being sent
     */
    static public class CurrentPatternValues {

        private int current;

        public Vector<Integer> data = new Vector<Integer>();

        /**
         * The pattern index is fixed here and is used by every later getCurrentState call.
         */
        public CurrentPatternValues(int currentPattern) {

            current = currentPattern;
        }

        /**
         * associates the member variables with the data returned from the API
         * <p>
         * for the current pattern set by the value current, passed into the constructor
         *
         */
        public void getCurrentState(Client client, int slot) throws IOException {

            // The current pattern is set before the retrieval starts, in a separate round trip, so
            // the retrieval works on the pattern given to the constructor.
            Operation[] sendOps = {opCreate(Dio.Req.dioSetCurrentPattern, current)};

            Operation[] recvOps = {opCreate(Dio.Resp.dioSetCurrentPattern)};

            client.opSendRecv(slot, sendOps, recvOps);

            sendOps = new Operation[]{opCreate(Dio.Req.dioStartRetrievePattern, current)};

            recvOps = new Operation[]{opCreate(Dio.Resp.dioStartRetrievePattern)};

            client.opSendRecv(slot, sendOps, recvOps);

            int length = (Integer) recvOps[0].getArg(Dio.Resp.dioStartRetrievePattern_patternSize);

            // Cleared first, so calling getCurrentState again replaces the data instead of
            // appending to it.
            data.clear();

            // The remaining count goes down by what each fill actually returned, not by the amount
            // requested. For example, 10000 values are read as 4096, 4096 and 1808.
            while (length > 0) {
                int rlen = length > MAX_PATTERN_TRANSMISSION_WORDS ? MAX_PATTERN_TRANSMISSION_WORDS : length;

                sendOps = new Operation[]{opCreate(Dio.Req.dioFillRetrievePattern, current, rlen)};

                recvOps = new Operation[]{opCreate(Dio.Resp.dioFillRetrievePattern)};

                client.opSendRecv(slot, sendOps, recvOps);
                int tempData[] = (int[]) recvOps[0].getArg(Dio.Resp.dioFillRetrievePattern_pattern);
                for (int tdata : tempData) {
                    data.add(tdata);
                }

                length -= tempData.length;
            }
        }

    }

    /**
     * A container class that holds information about the pattern space partitioning
     * <p>
     * Contains generic information about the pattern generation:
     * Pattern space partitioning
     */
    static public class PatternSpacePartition {

        public int maxPatterns = 1;

        /**
         * This is the requested count. After partitionPatternSpace it holds the count the card
         * reports.
         */
        public PatternSpacePartition(int numPatterns) {

            maxPatterns = numPatterns;
        }

        /**
         * Partitions the pattern space into the number of requested patterns.
         *
         * The maxPatterns is set to the actual value set by the API.
         *
         * @param client The session client
         * @param slot The card slot
         */
        public void partitionPatternSpace(Client client, int slot) throws IOException {

            // Set and get travel in one batch, so maxPatterns ends up holding the count the card
            // actually accepted, which may differ from the count requested.
            Operation[] sendOps = { opCreate(Dio.Req.dioSetPatternGenNumPatterns, maxPatterns),
                    opCreate(Dio.Req.dioGetPatternGenNumPatterns) };

            Operation[] recvOps = { opCreate(Dio.Resp.dioSetPatternGenNumPatterns),
                    opCreate(Dio.Resp.dioGetPatternGenNumPatterns) };

            client.opSendRecv(slot, sendOps, recvOps);

            // This overwrites the requested value with the card's reply.
            maxPatterns = (Integer) recvOps[1].getArg(Dio.Resp.dioGetPatternGenNumPatterns_count);
        }
    }

    /**
     * A container class that holds information about the pattern acquisition
     * <p>
     * Contains the pattern acquisition settings and the selectable voltages
     */
    static public class PatternAcqValues {

        public Vector<Double> voltages= new Vector<Double>();

        public double voltage = Double.NaN;

        public VTEXDioGatePolarityEnum gatePolarity = null;

        public VTEXDioPolarityEnum polarity = null;

        public VTEXDioTriggerSourceEnum triggerSource = null;

        public VTEXDioFifoLoopbackEnum fifoLoopback = null;

        public PatternAcqValues() {

        }

        public void get(Client client, int slot) throws IOException {

            // Six queries go in one batch. The response indexes follow this request order. The
            // last query lists the voltages selectable in pattern acquisition mode.
            Operation[] getReqOps = { opCreate(Dio.Req.dioGetPatternAcqVoltageRange),
                    opCreate(Dio.Req.dioGetPatternAcqPolarity),
                    opCreate(Dio.Req.dioGetPatternAcqGatePolarity),
                    opCreate(Dio.Req.dioGetPatternAcqTriggerSource),
                    opCreate(Dio.Req.dioGetPatternAcqLoopback),
                    opCreate(Dio.Req.dioGetVoltages, VTEXDioModeEnum.VTEXDioModePattern.intValue(),
                            VTEXDioPatternModeEnum.VTEXDioPatternModeAcquisition.intValue()) };

            Operation[] getRecvOps = { opCreate(Dio.Resp.dioGetPatternAcqVoltageRange),
                    opCreate(Dio.Resp.dioGetPatternAcqPolarity),
                    opCreate(Dio.Resp.dioGetPatternAcqGatePolarity),
                    opCreate(Dio.Resp.dioGetPatternAcqTriggerSource),
                    opCreate(Dio.Resp.dioGetPatternAcqLoopback),
                    opCreate(Dio.Resp.dioGetVoltages) };

            client.opSendRecv(slot, getReqOps, getRecvOps);

            voltage = (Double) getRecvOps[0].getArg(Dio.Resp.dioGetPatternAcqVoltageRange_voltage);

            int intValue = (Integer) getRecvOps[1].getArg(Dio.Resp.dioGetPatternAcqPolarity_polarity);

            polarity = valueOf(VTEXDioPolarityEnum.values(), intValue);

            intValue = (Integer) getRecvOps[2].getArg(Dio.Resp.dioGetPatternAcqGatePolarity_polarity);

            gatePolarity = valueOf(VTEXDioGatePolarityEnum.values(), intValue);

            intValue = (Integer) getRecvOps[3].getArg(Dio.Resp.dioGetPatternAcqTriggerSource_source);

            triggerSource = valueOf(VTEXDioTriggerSourceEnum.values(), intValue);

            intValue = (Integer) getRecvOps[4].getArg(Dio.Resp.dioGetPatternAcqLoopback_loopback);

            fifoLoopback = valueOf(VTEXDioFifoLoopbackEnum.values(), intValue);

            double[] volts = (double[]) getRecvOps[5].getArg(Dio.Resp.dioGetVoltages_voltages);

            // Cleared first, so calling get again replaces the list instead of appending to it.
            voltages.clear();

            for (double v : volts) {
                voltages.add(v);
            }
        }

        public void set(Client client, int slot) throws IOException {

            // Every enum field must be non-null here, since intValue() is called on each one. Call
            // get() first or assign all fields before calling set().
            Operation[] sendOps = { opCreate(Dio.Req.dioSetPatternAcqVoltageRange, voltage),
                    opCreate(Dio.Req.dioSetPatternAcqPolarity, polarity.intValue()),
                    opCreate(Dio.Req.dioSetPatternAcqGatePolarity, gatePolarity.intValue()),
                    opCreate(Dio.Req.dioSetPatternAcqTriggerSource, triggerSource.intValue()),
                    opCreate(Dio.Req.dioSetPatternAcqLoopback, fifoLoopback.intValue()) };

            Operation[] recvOps = { opCreate(Dio.Resp.dioSetPatternAcqVoltageRange),
                    opCreate(Dio.Resp.dioSetPatternAcqPolarity),
                    opCreate(Dio.Resp.dioSetPatternAcqGatePolarity),
                    opCreate(Dio.Resp.dioSetPatternAcqTriggerSource),
                    opCreate(Dio.Resp.dioSetPatternAcqLoopback) };

            client.opSendRecv(slot, sendOps, recvOps);
        }

    }

    /**
     * Container class for holding the buffered async readings
     * returned by the dioAsyncFifoRead function.
     */
    static public class BufferAsyncReadings {

        /**
         * This is the page size used by the overload that takes no pageSize argument.
         */
        private static final int DEFAULT_SAMPLE_COUNT = 10;

        public int numPages = 0;

        /**
         * Digital values sent to the primary ac dc port,
         * indicating if a high or low signal is being sent
         */
        public Vector<Integer> data = new Vector<Integer>();

        /**
         * Time of each reading
         */
        public Vector<Timestamp> times = new Vector<Timestamp>();

        /**
         * Current polarity of each port
         */
        public Vector<VTEXDioPolarityEnum> polarity = new Vector<VTEXDioPolarityEnum>();

        /**
         * Current direction of each port
         */
        public Vector<VTEXDioDirectionEnum> direction = new Vector<VTEXDioDirectionEnum>();

        /**
         * Current voltage of each port
         */
        public Vector<Double> voltage = new Vector<Double>();

        /**
         * Current user voltage of each port
         */
        public Vector<VTEXDioVoltageSourceEnum> source = new Vector<VTEXDioVoltageSourceEnum>();

        /**
         * Current over current of each port at the time of reading
         */
        public Vector<Integer> overCurrent = new Vector<Integer>();

        /**
         * Begins associating the member variables with the API  returned data.
         *
         * @param client The session client
         * @param slot The card slot
         */
        public void get(Client client, int slot, double timeOut) throws IOException {
            get(client, slot, DEFAULT_SAMPLE_COUNT, timeOut);
        }

        /**
         * Begins associating the member variables with the API
         * returned data.
         *
         * @param client The session client
         * @param slot The card slot
         * @param pageSize The amount of data to retrieve
         * @param timeOut The maximum time, in seconds, to retrieve the data (capped at 55 seconds)
         */
        public void get(Client client, int slot, int pageSize, double timeOut) throws IOException {

            // The timeout is given in seconds and converted to whole milliseconds, truncating any
            // fraction. For example, 1.5 becomes 1500 and 70 is capped to 55000.
            int MaxTimeMilliseconds = (int) (timeOut*1000);

            if(MaxTimeMilliseconds > 55000) MaxTimeMilliseconds = 55000;

            Operation[] sendOps = {opCreate(Dio.Req.dioAsyncFifoRead, pageSize, MaxTimeMilliseconds)};

            Operation[] recvOps = {opCreate(Dio.Resp.dioAsyncFifoRead)};

            client.opSendRecv(slot, sendOps, recvOps);

            // Argument 1 is the page count. The per-reading arrays start at argument 2.
            numPages = (Integer) recvOps[0].getArg(Dio.Resp.dioAsyncFifoRead_numPages);

            // The seconds and nanoseconds arrays are paired by index. tnsec must be at least as
            // long as tsec.
            int[] tsec = (int[]) recvOps[0].getArg(Dio.Resp.dioAsyncFifoRead_TimeSeconds);
            int[] tnsec = (int[]) recvOps[0].getArg(Dio.Resp.dioAsyncFifoRead_TimeNanoseconds);
            for (int i = 0; i < tsec.length; i++) {
                times.add(new Timestamp(tsec[i], tnsec[i]));
            }

            int[] dat = (int[]) recvOps[0].getArg(Dio.Resp.dioAsyncFifoRead_PortData);
            for (int da : dat){
                data.add(da);
            }

            double[] volts = (double[]) recvOps[0].getArg(Dio.Resp.dioAsyncFifoRead_PortVoltage);
            for (double volt : volts){
                voltage.add(volt);
            }

            int[] uservolts = (int[]) recvOps[0].getArg(Dio.Resp.dioAsyncFifoRead_UserVoltage);//user voltage sources
            for (int user : uservolts){
                source.add(valueOf(VTEXDioVoltageSourceEnum.values(), user));
            }

            // The response holds polarities at argument 7 and directions at argument 8. Each list
            // is filled from its own argument index, so the read order here does not matter, but
            // the indexes must match the response layout.
            int[] directions = (int[]) recvOps[0].getArg(Dio.Resp.dioAsyncFifoRead_PortDirection);//directions
            for (int dir : directions){
                direction.add(valueOf(VTEXDioDirectionEnum.values(), dir));
            }

            int[] polarities = (int[]) recvOps[0].getArg(Dio.Resp.dioAsyncFifoRead_PortPolarity);//polarities
            for (int pol : polarities){
                polarity.add(valueOf(VTEXDioPolarityEnum.values(), pol));
            }

            // The latched over-current codes are kept as raw integers, unlike PortData, which
            // reduces them to booleans.
            int[] oCurrent = (int[]) recvOps[0].getArg(Dio.Resp.dioAsyncFifoRead_OverCurrent);// latched over current
            for (int oc : oCurrent){
                overCurrent.add(oc);
            }
        }
    }

    /**
     * Container class for holding the buffer readings returned by the
     * dioPatternAcqFifoRead function
     */
    static public class BufferReadings {

        /**
         * This is the page size used by the overload that takes no pageSize argument.
         */
        private static final int DEFAULT_SAMPLE_COUNT = 10;

        /**
         * Digital values sent to the primary ac dc port,
         * indicating if a high or low signal is being sent
         */
        public int[] data = null;

        /**
         * Constructor for the BufferReadings,
         * does not initialize any values
         */
        public BufferReadings() {
        }

        /**
         * Begins associating the member variables with the API
         * returned data.
         *
         * @param client The session client
         * @param slot The card slot
         */
        public void get(Client client, int slot, int max_time_ms) throws IOException {

            get(client, slot, DEFAULT_SAMPLE_COUNT,  max_time_ms); //10 data points
        }

        /**
         * Begins associating the member variables with the API pattern
         * acquisition returned data.
         *
         * @param client The session client
         * @param slot The card slot
         * @param pageSize the number of samples to retrieve
         * @param max_time_ms The maximum time, in ms, to retrieve a page of data
         */
        public void get(Client client, int slot, int pageSize, int max_time_ms) throws IOException {

            Operation[] getReqOps = {opCreate(Dio.Req.dioPatternAcqFifoRead, pageSize, max_time_ms)};

            Operation[] getRecvOps = {opCreate(Dio.Resp.dioPatternAcqFifoRead)};

            client.opSendRecv(slot, getReqOps, getRecvOps);

            // This replaces any previous array. The samples are in argument 2 of the response.
            data = (int[]) getRecvOps[0].getArg(Dio.Resp.dioPatternAcqFifoRead_pageData);
        }

    }

    static public class Timestamp {

        public int seconds;

        public int nanoseconds;

        public Calendar calendar = null;

        public Timestamp(int t_seconds, int t_nanosec) {

            seconds = t_seconds;
            nanoseconds = t_nanosec;

            // The no-argument GregorianCalendar uses the JVM default time zone and locale, so
            // localTime() depends on the host running this code.
            calendar = new GregorianCalendar();
            // The multiplication is done in long arithmetic so large second counts do not overflow
            // int. For example, 3,000,000 s times 1000 is 3e9, which is above the int maximum of
            // 2,147,483,647.
            calendar.setTimeInMillis(t_seconds * 1000L);
        }

        @Override public String toString() {

            // The nanoseconds are zero-padded to nine digits so the fraction reads correctly. For
            // example, 5 s and 1200 ns print as "5.000001200".
            return String.format("%d.%09d", seconds, nanoseconds);
        }

        public String localTime() {

            // Calendar.MONTH is zero-based, so 1 is added to print January as 01. Sub-second
            // precision comes from the nanoseconds field, not from the calendar, which only holds
            // whole seconds.
            return String.format("%04d/%02d/%02d %02d:%02d:%02d.%09d", calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH)+1,
                    calendar.get(Calendar.DATE),
                    calendar.get(Calendar.HOUR_OF_DAY),
                    calendar.get(Calendar.MINUTE),
                    calendar.get(Calendar.SECOND),
                    nanoseconds);
        }
    }

    /**
     * All members are static or nested, so no instance is ever created.
     */
    private DioCore() {
    }

    static public Slot.Type query(Client client, int slot) throws IOException
    {
        // The null request only checks that the slot answers DIO requests. Any failure surfaces as
        // an IOException. On success the type is reported as DIO.
        Operation[] sendOps = { opCreate(Dio.Req.dioNull) };
        Operation[] recvOps = { opCreate(Dio.Resp.dioNull) };

        client.opSendRecv(slot, sendOps, recvOps);

        return Slot.Type.DIO;
    }

    static public void setMode(Client client, int slot,
                               VTEXDioModeEnum mode) throws IOException
    {
        Operation[] sendOps = { opCreate(Dio.Req.dioSetMode, mode.intValue()) };
        Operation[] recvOps = { opCreate(Dio.Resp.dioSetMode) };

        client.opSendRecv(slot, sendOps, recvOps);
    }

    static public void AsyncFifoClear(Client client, int slot) throws IOException
    {
        Operation[] sendOps = { opCreate(Dio.Req.dioAsyncFifoClear) };
        Operation[] recvOps = { opCreate(Dio.Resp.dioAsyncFifoClear) };

        client.opSendRecv(slot, sendOps, recvOps);
    }

    /**
     * Enables or disables the asynchronous mode of the DIO card.
     *
     * @param client The session client
     * @param slot The card slot
     * @param set True to enable asynchronous mode, false to disable it
     */
    static public void setAsynchronousMode(Client client, int slot, boolean set) throws IOException
    {
        VTEXDioAsyncEnum async;

        // true maps to enabled, and false maps to disabled.
        if (set){
            async = VTEXDioAsyncEnum.VTEXDioAsyncEnabled;
        } else {
            async = VTEXDioAsyncEnum.VTEXDioAsyncDisabled;
        }

        Operation[] sendOps = { opCreate(Dio.Req.dioSetAsynchronousMode, async.intValue()) };
        Operation[] recvOps = { opCreate(Dio.Resp.dioSetAsynchronousMode) };

        client.opSendRecv(slot, sendOps, recvOps);
    }

    static public void SetImmAsyncPolarity(Client client, int slot, int port,
                                    VTEXDioPolarityEnum polarity) throws IOException
    {
        Operation[] sendOps = { opCreate(Dio.Req.dioSetImmAsyncPolarity, port, polarity.intValue()) };
        Operation[] recvOps = { opCreate(Dio.Resp.dioSetImmAsyncPolarity) };

        client.opSendRecv(slot, sendOps, recvOps);
    }

    static public void SetImmAsyncDirection(Client client, int slot, int port,
                                     VTEXDioDirectionEnum direction) throws IOException
    {
        Operation[] sendOps = { opCreate(Dio.Req.dioSetImmAsyncDirection, port, direction.intValue()) };
        Operation[] recvOps = { opCreate(Dio.Resp.dioSetImmAsyncDirection) };

        client.opSendRecv(slot, sendOps, recvOps);
    }

    static public void SetImmAsyncVoltageSource(Client client, int slot, int port,
                                         VTEXDioVoltageSourceEnum voltage) throws IOException
    {
        Operation[] sendOps = { opCreate(Dio.Req.dioSetImmAsyncVoltageSource, port, voltage.intValue()) };
        Operation[] recvOps = { opCreate(Dio.Resp.dioSetImmAsyncVoltageSource) };

        client.opSendRecv(slot, sendOps, recvOps);
    }

    static public void SetImmAsyncVoltageRange(Client client, int slot, int port,
                                        double voltage) throws IOException
    {
        Operation[] sendOps = { opCreate(Dio.Req.dioSetImmAsyncVoltageRange, port, voltage) };
        Operation[] recvOps = { opCreate(Dio.Resp.dioSetImmAsyncVoltageRange) };

        client.opSendRecv(slot, sendOps, recvOps);
    }

    /**
     * Clears the pattern acquisition fifo
     *
     * @param client The session client
     * @param slot The card slot
     */
    static public void PatternAcqFifoClear(Client client, int slot) throws IOException
    {
        Operation[] sendOps = { opCreate(Dio.Req.dioPatternAcqFifoClear) };
        Operation[] recvOps = { opCreate(Dio.Resp.dioPatternAcqFifoClear) };

        client.opSendRecv(slot, sendOps, recvOps);
    }

    /**
     * Arms the pattern acquisition
     *
     * @param client The session client
     * @param slot The card slot
     */
    static public void PatternAcqArm(Client client, int slot) throws IOException
    {
        Operation[] sendOps = { opCreate(Dio.Req.dioPatternAcqArm) };
        Operation[] recvOps = { opCreate(Dio.Resp.dioPatternAcqArm) };

        client.opSendRecv(slot, sendOps, recvOps);
    }

    /**
     * Aborts the pattern acquisition
     *
     * @param client The session client
     * @param slot The card slot
     */
    static public void PatternAcqAbort(Client client, int slot) throws IOException
    {
        Operation[] sendOps = { opCreate(Dio.Req.dioPatternAcqAbort) };
        Operation[] recvOps = { opCreate(Dio.Resp.dioPatternAcqAbort) };

        client.opSendRecv(slot, sendOps, recvOps);
    }

    /**
     * Gets the number of ports on the card
     *
     * @param client The session client
     * @param slot The card slot
     * @return The number of ports on the DIO card
     */
    static public int getNumPorts(Client client, int slot) throws IOException
    {

        Operation[] getReqOps = { opCreate(Dio.Req.dioGetNumPorts) };

        Operation[] getRecvOps = { opCreate(Dio.Resp.dioGetNumPorts) };

        client.opSendRecv(slot, getReqOps, getRecvOps);

        // The port count is in argument 1 of the response.
        return (Integer) getRecvOps[0].getArg(Dio.Resp.dioGetNumPorts_ports);
    }

    /**
     * Gets the mode of the DIO card, normal, pattern gen, or pattern acq
     * <p>
     * Does not update any other member variables, only returns the mode
     *
     * @param client The session client
     * @param slot The card slot
     * @return The mode the DIO card is currently in
     */
    static public VTEXDioModeEnum getMode(Client client, int slot) throws IOException
    {
        Operation[] getReqOps = { opCreate(Dio.Req.dioGetMode) };
        Operation[] getRecvOps = { opCreate(Dio.Resp.dioGetMode) };

        client.opSendRecv(slot, getReqOps, getRecvOps);

        // The mode code is in argument 1 and is mapped back to the enum.
        int intValue = (Integer) getRecvOps[0].getArg(Dio.Resp.dioGetMode_mode);

        return valueOf(VTEXDioModeEnum.values(), intValue);
    }

    /**
     * Sets the data of a single port.
     * <p>
     * @param client The session client
     * @param slot The card slot
     */
    static public void setImmAsyncDataSingle(Client client, int slot, int port, int data) throws IOException
    {
        // These are single-element arrays, because the port data request takes parallel port and
        // value arrays.
        int[] portArray = new int[1];
        int[] dataArray = new int[1];
        portArray[0] = port;
        dataArray[0] = data;

        Operation[] sendOps = { opCreate(Dio.Req.dioSetPortData, portArray, dataArray) };
        Operation[] recvOps = { opCreate(Dio.Resp.dioSetPortData) };

        client.opSendRecv(slot, sendOps, recvOps);
    }

    /**
     * configures the settings for the pattern generation.
     */
    static public void SetPatternGenConfig(Client client, int slot, VTEXDioTriggerSourceEnum trigSrc,
                                    VTEXDioPolarityEnum polarity, VTEXDioGatePolarityEnum gatePolarity,
                                    boolean repeat, int[] endState, double voltage, int currPattern) throws IOException
    {
        VTEXDioFifoLoopbackEnum loopback = null;

        // repeat maps to overwrite loopback, and no repeat maps to stop.
        if (repeat) {
            loopback = VTEXDioFifoLoopbackEnum.VTEXDioFifoOverwrite;
        } else {
            loopback = VTEXDioFifoLoopbackEnum.VTEXDioFifoStop;
        }

        Operation[] sendOps = {
                opCreate(Dio.Req.dioSetPatternGenVoltageRange, voltage),
                opCreate(Dio.Req.dioSetPatternGenTriggerSource, trigSrc.intValue()),
                opCreate(Dio.Req.dioSetPatternGenPolarity, polarity.intValue()),
                opCreate(Dio.Req.dioSetPatternGenGatePolarity, gatePolarity.intValue()),
                opCreate(Dio.Req.dioSetCurrentPattern, currPattern),
                opCreate(Dio.Req.dioSetPatternGenLoopback, loopback.intValue()),
                opCreate(Dio.Req.dioSetPatternGenEndState, (Object)endState)
        };

        Operation[] recvOps = {
                opCreate(Dio.Resp.dioSetPatternGenVoltageRange),
                opCreate(Dio.Resp.dioSetPatternGenTriggerSource),
                opCreate(Dio.Resp.dioSetPatternGenPolarity),
                opCreate(Dio.Resp.dioSetPatternGenGatePolarity),
                opCreate(Dio.Resp.dioSetCurrentPattern),
                opCreate(Dio.Resp.dioSetPatternGenLoopback),
                opCreate(Dio.Resp.dioSetPatternGenEndState)
        };

        client.opSendRecv(slot, sendOps, recvOps);
    }

    static public void PatternGenArm(Client client, int slot) throws IOException
    {
        Operation[] sendOps = { opCreate(Dio.Req.dioPatternGenArm) };

        Operation[] recvOps = { opCreate(Dio.Resp.dioPatternGenArm) };

        client.opSendRecv(slot, sendOps, recvOps);
    }

    static public void softwareTrigger(Client client, int slot, VTEXDioSoftwareTriggerEnum which) throws IOException
    {
        Operation[] sendOps = { opCreate(Dio.Req.dioSoftwareTrigger, which.intValue()) };

        Operation[] recvOps = { opCreate(Dio.Resp.dioSoftwareTrigger) };

        client.opSendRecv(slot, sendOps, recvOps);
    }

    static public void setPatternClockFrequency(Client client, int slot, double setting) throws IOException
    {
        Operation[] sendOps = { opCreate(Dio.Req.dioSetPatternClock, setting) };
        Operation[] recvOps = { opCreate(Dio.Resp.dioSetPatternClock) };

        client.opSendRecv(slot, sendOps, recvOps);
    }

    static public void setPatternClockSource(Client client, int slot, VTEXDioClockSourceEnum setting) throws IOException
    {
        Operation[] sendOps = { opCreate(Dio.Req.dioSetPatternClockSource, setting.intValue()) };
        Operation[] recvOps = { opCreate(Dio.Resp.dioSetPatternClockSource) };

        client.opSendRecv(slot, sendOps, recvOps);
    }

    static public void setPatternClockOutput(Client client, int slot, boolean setting) throws IOException
    {
        Operation[] sendOps = { opCreate(Dio.Req.dioSetPatternClockOutput, setting) };
        Operation[] recvOps = { opCreate(Dio.Resp.dioSetPatternClockOutput) };

        client.opSendRecv(slot, sendOps, recvOps);
    }

    static public void setPatternMode(Client client, int slot, VTEXDioPatternModeEnum setting) throws IOException
    {
        Operation[] sendOps = { opCreate(Dio.Req.dioSetPatternMode, setting.intValue()) };
        Operation[] recvOps = { opCreate(Dio.Resp.dioSetPatternMode) };

        client.opSendRecv(slot, sendOps, recvOps);
    }

    static public Vector<Integer> getPatternData(Client client, int slot, int pattern) throws IOException
    {
        Vector<Integer> retval = new Vector<Integer>();
        // The first request returns the pattern size in argument 1, and this size drives the
        // number of fill reads.
        Operation[] retSize = {opCreate(Dio.Resp.dioStartRetrievePattern)};
        client.opSendRecv(slot, new Operation[]{opCreate(Dio.Req.dioStartRetrievePattern, pattern)}, retSize);
        int intValue = (Integer) retSize[0].getArg(Dio.Resp.dioStartRetrievePattern_patternSize);
        // This is the number of reads of at most 4096 values, rounded up. For example, 5000 values
        // give (4999 / 4096) + 1 = 2 reads of 4096 and 904. A reported size of zero skips the loop
        // and returns an empty vector.
        int num_rets = intValue == 0 ? 0 : (intValue - 1) / MAX_PATTERN_TRANSMISSION_WORDS + 1;
        for (int i=0; i<num_rets; i++) {
            // Each read asks for at most 4096 values. The remaining count then goes down by the
            // amount requested.
            int readlen = intValue > MAX_PATTERN_TRANSMISSION_WORDS? MAX_PATTERN_TRANSMISSION_WORDS : intValue;
            Operation[] retData = {opCreate(Dio.Resp.dioFillRetrievePattern)};
            client.opSendRecv(slot, new Operation[]{opCreate(Dio.Req.dioFillRetrievePattern, pattern, readlen)}, retData);
            int data[] = (int[]) retData[0].getArg(Dio.Resp.dioFillRetrievePattern_pattern);
            for (int d : data) {
                retval.add(d);
            }
            intValue -= readlen;
        }
        return retval;
    }

    static public void sendPatternData(Client client, int slot, int pattern, Vector<Integer> data) throws IOException
    {
        // This is the number of 4096-value chunks, rounded up. For example, 10000 values give
        // (9999 / 4096) + 1 = 3 sends of 4096, 4096 and 1808. An empty vector gives (-1 / 4096) +
        // 1 = 1, because integer division truncates toward zero, so one empty fill is still sent.
        int num_sends = (data.size()-1) / MAX_PATTERN_TRANSMISSION_WORDS + 1;
        int dataPos = 0;
        // The sequence must stay start, fills, end. The start request announces the total size, so
        // the fills that follow must add up to exactly data.size() values.
        client.opSendRecv(slot, new Operation[]{opCreate(Dio.Req.dioStartLoadPattern, pattern, data.size())}, new Operation[]{opCreate(Dio.Resp.dioStartLoadPattern)});
        for (int i=0; i<num_sends; i++){
            // The last chunk takes whatever remains. For example, with 10000 values the third pass
            // takes 10000 - 8192 = 1808.
            int datamax = Math.min(data.size() - dataPos, MAX_PATTERN_TRANSMISSION_WORDS);
            int[] datasend = primitive(data.subList(dataPos, dataPos + datamax));
            client.opSendRecv(slot, new Operation[]{opCreate(Dio.Req.dioFillPattern, pattern, datasend)}, new Operation[]{opCreate(Dio.Resp.dioFillPattern)});
            dataPos += datamax;
        }
        client.opSendRecv(slot, new Operation[]{opCreate(Dio.Req.dioEndLoadPattern, pattern)}, new Operation[]{opCreate(Dio.Resp.dioEndLoadPattern)});
    }

    /**************************************************************************************
     * Helper functions which make validation simpler
     **************************************************************************************/

    static public Integer getPortData(Client client, int slot, int port) throws IOException
    {
        int[] portSend = new int[1];
        portSend[0] = port;

        // The cast passes the int array as a single varargs argument.
        Operation[] sendOps = { opCreate(Dio.Req.dioGetPortData, (Object)portSend) };
        Operation[] recvOps = { opCreate(Dio.Resp.dioGetPortData) };

        try {
            client.opSendRecv(slot, sendOps, recvOps);
        } catch (Client.RetvalException re) {

            Integer retval = (Integer) re.getRetval();

            // Only this one return code turns into a null result, so callers can tell an
            // unreadable port apart from a failed call. Any other RetvalException is rethrown
            // unchanged, and other IOExceptions are not caught here at all.
            if (retval == DioErrors.FWDIO_E_VOLTAGE_NOT_SET) {
                return null;
            } else {
                throw re;
            }
        }

        // The single port's value is in argument 2, at index 0.
        int[] temp = (int[]) recvOps[0].getArg(Dio.Resp.dioGetPortData_portDataArray);

        return temp[0];
    }

    static public VTEXDioDirectionEnum getPortDirection(Client client, int slot, int port) throws IOException
    {
        Operation[] sendOps = { opCreate(Dio.Req.dioGetImmAsyncDirection, port) };
        Operation[] recvOps = { opCreate(Dio.Resp.dioGetImmAsyncDirection) };

        client.opSendRecv(slot, sendOps, recvOps);

        // The direction code is in argument 1 and is mapped to the enum by its int value.
        Integer value = (Integer) recvOps[0].getArg(Dio.Resp.dioGetImmAsyncDirection_direction);
        return valueOf(VTEXDioDirectionEnum.values(), value.intValue());
    }

    /**
     * Gets the buffer fifo size count in the async fifo
     * Number of filled buffer pages, this is filled after a 'dioAsyncReading'
     * <p>
     * @param client The session client
     * @param slot The card slot
     */
    static public int getAsyncFifoCount(Client client, int slot) throws IOException
    {

        Operation[] sendOps = { opCreate(Dio.Req.dioGetAsyncFifoCount) };
        Operation[] recvOps = { opCreate(Dio.Resp.dioGetAsyncFifoCount) };

        client.opSendRecv(slot, sendOps, recvOps);

        // The count is in argument 1 of the response.
        return (Integer) recvOps[0].getArg(Dio.Resp.dioGetAsyncFifoCount_count);
    }

    /**
     * Gets the buffer fifo size count in the pattern acq
     * <p>
     * @param client The session client
     * @param slot The card slot
     */
    static public int getPatternAcqFifoCount(Client client, int slot) throws IOException
    {
        Operation[] sendOps = { opCreate(Dio.Req.dioGetPatternAcqFifoCount) };
        Operation[] recvOps = { opCreate(Dio.Resp.dioGetPatternAcqFifoCount) };

        client.opSendRecv(slot, sendOps, recvOps);

        // The count is in argument 1 of the response.
        return (Integer) recvOps[0].getArg(Dio.Resp.dioGetPatternAcqFifoCount_count);
    }

    static public void PatternGenAbort(Client client, int slot) throws IOException
    {
        Operation[] sendOps = { opCreate(Dio.Req.dioPatternGenAbort) };
        Operation[] recvOps = { opCreate(Dio.Resp.dioPatternGenAbort) };

        client.opSendRecv(slot, sendOps, recvOps);
    }
    /**
     * Method to take a single reading
     *
     * @param client The session client
     * @param slot The card slot
     */
    static public void AsyncSwTrigger(Client client, int slot) throws IOException
    {
        // Three requests go in one batch: switch the trigger to the software function, take one
        // reading, then switch back. Afterward the async trigger source is External, whatever it
        // was before.
        Operation[] sendOps = { opCreate(Dio.Req.dioSetAsyncTriggerSource,
                VTEXDioTriggerSourceEnum.VTEXDioTriggerSourceSwTrigFunc.intValue()),
                opCreate(Dio.Req.dioAsyncReading),
                opCreate(Dio.Req.dioSetAsyncTriggerSource, VTEXDioTriggerSourceEnum.VTEXDioTriggerSourceExternal.intValue())};

        Operation[] recvOps = { opCreate(Dio.Resp.dioSetAsyncTriggerSource),
                opCreate(Dio.Resp.dioAsyncReading),
                opCreate(Dio.Resp.dioSetAsyncTriggerSource)};

        client.opSendRecv(slot, sendOps, recvOps);
    }

}
