/*
 * Stand-in for the instrument and its DIO card, which these machines lack: not the real device.
 * It listens on a loopback port, speaks the wire format of ex.Client, decodes requests with the
 * project's own tables (ex.spec.Dio and ex.platform.PlatformCore) and keeps the card's state, so
 * that later requests read back what earlier ones set. Requests it does not model are refused
 * with FWDIO_E_NOT_IMPLEMENTED, and so is every request to a slot other than its own.
 *
 * Start: java -cp target/classes:target/test-classes stub.DioCardStandIn [port [slot]]
 */
package stub;

import ex.Client;
import ex.Client.OperationTemplate;
import ex.platform.PlatformCore;
import ex.spec.Dio;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static ex.spec.DioErrors.*;

public class DioCardStandIn implements Closeable {

	static final int NUM_PORTS = 8;
	/** Words of pattern memory, shared by the partitions. */
	static final int PATTERN_MEMORY = 65536;
	static final int MAX_PATTERNS = 64;
	/** Words the acquisition FIFO holds. */
	static final int ACQ_FIFO_SIZE = 4096;
	/** Normal mode offers the TTL (-1) and LV (-2) emulation codes besides the plain voltages. */
	static final double[] NORMAL_VOLTAGES = {-1, -2, 1.8, 2.5, 3.3, 5.0};
	static final double[] PATTERN_VOLTAGES = {1.8, 2.5, 3.3, 5.0};

	static final int INPUT = 1000, NORMAL = 1000, INTERNAL = 1000, USER = 1001;
	static final int MODE_NORMAL = 1000, PATTERN_BOTH = 1000, CLOCK_INTERNAL = 1001;
	static final int ASYNC_DISABLED = 1000, ASYNC_ENABLED = 1001;
	static final int TRIGGER_FRONT_PANEL = 2, TRIGGER_SOFTWARE = 3;
	static final int FIFO_STOP = 1000, FIFO_OVERWRITE = 1001;
	static final int SW_TRIG_BOTH = 1000, SW_TRIG_GEN = 1001, SW_TRIG_ACQ = 1002;

	/** A request the card turns down, with the DioErrors code that names the fault. */
	static class Refusal extends Exception {
		static final long serialVersionUID = -1;
		final int code;

		Refusal(int code) {
			this.code = code;
		}
	}

	/** One asynchronous reading of all eight ports. */
	static class Sample {
		int seconds, nanoseconds, overCurrent;
		int[] data, polarity, direction, source;
		double[] voltage;
	}

	private final ServerSocket server;
	private final int slot;
	private final Map<Integer, OperationTemplate> requests = new HashMap<Integer, OperationTemplate>();

	// ports
	private final int[] direction = new int[NUM_PORTS];
	private final int[] polarity = new int[NUM_PORTS];
	private final int[] source = new int[NUM_PORTS];
	private final double[] voltage = new double[NUM_PORTS];
	private final int[] data = new int[NUM_PORTS];

	// modes and clock
	private int mode = MODE_NORMAL, patternMode = PATTERN_BOTH, clockSource = CLOCK_INTERNAL;
	private double clock = 1e6;
	private boolean clockOutput = false;

	// asynchronous readings
	private int asyncMode = ASYNC_DISABLED, asyncTrigger = TRIGGER_FRONT_PANEL;
	private final ArrayDeque<Sample> asyncFifo = new ArrayDeque<Sample>();

	// pattern generation
	private double genVoltage = 3.3;
	private int genTrigger = TRIGGER_FRONT_PANEL, genPolarity = NORMAL, genGatePolarity = NORMAL, genLoopback = FIFO_STOP;
	private int[] endState = {255, 255, 255, 255};
	private int[][] patterns = {new int[0]};
	private int currentPattern = 0;
	private boolean genArmed = false;
	private int loadId = -1, loadPos = 0, retrieveId = -1, retrievePos = 0;
	private int[] loadBuffer = null;

	// pattern acquisition
	private double acqVoltage = 3.3;
	private int acqTrigger = TRIGGER_FRONT_PANEL, acqPolarity = NORMAL, acqGatePolarity = NORMAL, acqLoopback = FIFO_STOP;
	private boolean acqArmed = false, acqTriggered = false;
	private final ArrayDeque<Integer> acqFifo = new ArrayDeque<Integer>();

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : Client.DEFAULT_PORT;
		int slot = args.length > 1 ? Integer.parseInt(args[1]) : 1;
		DioCardStandIn card = new DioCardStandIn(port, slot);
		System.out.println("DIO card stand-in in slot " + slot + ", listening on "
				+ InetAddress.getLoopbackAddress().getHostAddress() + ":" + card.getPort());
	}

	/**
	 * Listens on the loopback port given (0 for a free one) and serves each connection on a
	 * thread of its own.
	 */
	public DioCardStandIn(int port, int slot) throws IOException {
		this.slot = slot;
		for (OperationTemplate t : Dio.Req.values()) {
			requests.put(t.getOpcode(), t);
		}
		for (OperationTemplate t : PlatformCore.Req.values()) {
			requests.put(t.getOpcode(), t);
		}
		Arrays.fill(direction, INPUT);
		Arrays.fill(polarity, NORMAL);
		Arrays.fill(source, INTERNAL);
		Arrays.fill(voltage, 5.0);

		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread accept = new Thread("stand-in accept") {
			@Override
			public void run() {
				try {
					while (true) {
						final Socket s = server.accept();
						new Thread("stand-in connection") {
							@Override
							public void run() {
								serve(s);
							}
						}.start();
					}
				} catch (IOException e) {
					// closed
				}
			}
		};
		accept.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	@Override
	public void close() throws IOException {
		server.close();
	}

	private void serve(Socket s) {
		try (Socket socket = s) {
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			while (true) {
				int toSlot = in.readInt();
				int count = in.readInt();
				List<OperationTemplate> batch = new ArrayList<OperationTemplate>();
				List<Object[]> args = new ArrayList<Object[]>();
				for (int i = 0; i < count; i++) {
					int opcode = in.readInt();
					OperationTemplate req = requests.get(opcode);
					if (req == null) {
						// The arguments of an unknown request can't be read, so the link ends here.
						out.writeInt(-(opcode + 1));
						out.writeInt(FWDIO_E_NOT_IMPLEMENTED);
						out.flush();
						return;
					}
					batch.add(req);
					args.add(Client.readArgs(in, req.getArgs()));
				}
				for (int i = 0; i < batch.size(); i++) {
					OperationTemplate req = batch.get(i);
					OperationTemplate resp = req instanceof Dio.Req
							? Dio.Resp.valueOf(((Dio.Req) req).name())
							: PlatformCore.Resp.valueOf(((PlatformCore.Req) req).name());
					Object[] values;
					int code = 0;
					try {
						if (toSlot != slot) {
							throw new Refusal(FWDIO_E_NOT_IMPLEMENTED);
						}
						synchronized (this) {
							values = req instanceof Dio.Req ? handle((Dio.Req) req, args.get(i)) : handle((PlatformCore.Req) req, args.get(i));
						}
					} catch (Refusal r) {
						code = r.code;
						values = empty(resp.getArgs());
					}
					Object[] answer = new Object[values.length + 1];
					answer[0] = code;
					System.arraycopy(values, 0, answer, 1, values.length);
					out.writeInt(resp.getOpcode());
					Client.writeArgs(out, resp.getArgs(), answer);
					if (code != 0) {
						break;
					}
				}
				out.flush();
			}
		} catch (EOFException e) {
			// the client went away
		} catch (IOException e) {
			// the link broke
		}
	}

	/** Placeholder values for a refused request's answer. */
	private static Object[] empty(Class<?>[] classes) {
		Object[] values = new Object[classes.length - 1];
		for (int i = 1; i < classes.length; i++) {
			Class<?> c = classes[i];
			values[i - 1] = c == Integer.class ? (Object) 0 : c == Double.class ? (Object) 0.0
					: c == Boolean.class ? (Object) false : c == String.class ? (Object) ""
					: c == int[].class ? (Object) new int[0] : new double[0];
		}
		return values;
	}

	private static Object[] answer(Object... values) {
		return values;
	}

	private Object[] handle(PlatformCore.Req req, Object[] a) {
		switch (req) {
		case platformGetFirmwareVersion:
			return answer("1.0.0 (stand-in)");
		case platformGetModuleModel:
			return answer("DIO card stand-in");
		default:
			return answer("A (stand-in)");
		}
	}

	private int port(Object arg) throws Refusal {
		int p = (Integer) arg;
		if (p < 0 || p >= NUM_PORTS) {
			throw new Refusal(FWDIO_E_INVALID_PORT);
		}
		return p;
	}

	private void pattern(int id) throws Refusal {
		if (id < 0 || id >= patterns.length) {
			throw new Refusal(FWDIO_E_INVALID_PATTERN);
		}
	}

	private void notArmed(boolean armed) throws Refusal {
		if (armed) {
			throw new Refusal(FWDIO_E_DEVICE_IS_ARMED);
		}
	}

	private Object[] handle(Dio.Req req, Object[] a) throws Refusal {
		switch (req) {
		case dioNull:
			return answer();

		// ports
		case dioSetImmAsyncPolarity:
			polarity[port(a[0])] = (Integer) a[1];
			return answer();
		case dioGetImmAsyncPolarity:
			return answer(polarity[port(a[0])]);
		case dioSetImmAsyncDirection:
			direction[port(a[0])] = (Integer) a[1];
			return answer();
		case dioGetImmAsyncDirection:
			return answer(direction[port(a[0])]);
		case dioSetImmAsyncVoltageRange:
			voltage[port(a[0])] = (Double) a[1];
			return answer();
		case dioGetImmAsyncVoltageRange:
			return answer(voltage[port(a[0])]);
		case dioSetImmAsyncVoltageSource:
			source[port(a[0])] = (Integer) a[1];
			return answer();
		case dioGetImmAsyncVoltageSource:
			return answer(source[port(a[0])]);
		case dioGetLatchedOverCurrent:
			// nothing attached can overload a port
			port(a[0]);
			return answer(0);
		case dioGetNumPorts:
			return answer(NUM_PORTS);
		case dioGetVoltages:
			return answer((Integer) a[0] == MODE_NORMAL ? NORMAL_VOLTAGES.clone() : PATTERN_VOLTAGES.clone());
		case dioSetPortData: {
			int[] ports = (int[]) a[0];
			int[] values = (int[]) a[1];
			if (ports.length != values.length) {
				throw new Refusal(VTEXDIO_E_DATA_INCONSISTENT);
			}
			for (int i = 0; i < ports.length; i++) {
				port(ports[i]);
				if (values[i] < 0 || values[i] > 255) {
					throw new Refusal(VTEXDIO_E_INVALID_DATA_WIDTH);
				}
			}
			for (int i = 0; i < ports.length; i++) {
				data[ports[i]] = values[i];
			}
			return answer();
		}
		case dioGetPortData: {
			int[] ports = (int[]) a[0];
			int[] values = new int[ports.length];
			for (int i = 0; i < ports.length; i++) {
				// no user supply is attached to the stand-in
				if (source[port(ports[i])] == USER) {
					throw new Refusal(FWDIO_E_VOLTAGE_NOT_SET);
				}
				values[i] = data[ports[i]];
			}
			return answer(ports, values);
		}

		// modes and clock
		case dioSetMode:
			mode = (Integer) a[0];
			return answer();
		case dioGetMode:
			return answer(mode);
		case dioSetPatternMode:
			patternMode = (Integer) a[0];
			return answer();
		case dioGetPatternMode:
			return answer(patternMode);
		case dioSetPatternClockSource:
			clockSource = (Integer) a[0];
			return answer();
		case dioGetPatternClockSource:
			return answer(clockSource);
		case dioSetPatternClock:
			clock = (Double) a[0];
			return answer();
		case dioGetPatternClock:
			return answer(clock);
		case dioSetPatternClockOutput:
			clockOutput = (Boolean) a[0];
			return answer();
		case dioGetPatternClockOutput:
			return answer(clockOutput);

		// asynchronous readings
		case dioSetAsynchronousMode:
			asyncMode = (Integer) a[0];
			return answer();
		case dioGetAsynchronousMode:
			return answer(asyncMode);
		case dioSetAsyncTriggerSource:
			asyncTrigger = (Integer) a[0];
			return answer();
		case dioGetAsyncTriggerSource:
			return answer(asyncTrigger);
		case dioAsyncReading:
			if (asyncMode != ASYNC_ENABLED) {
				throw new Refusal(FWDIO_E_ASYNC_NOT_ENABLED);
			}
			if (asyncTrigger != TRIGGER_SOFTWARE) {
				throw new Refusal(FWDIO_E_TRIGGER_SOURCE_NOT_SOFTWARE);
			}
			asyncFifo.add(reading());
			return answer();
		case dioGetAsyncFifoCount:
			return answer(asyncFifo.size());
		case dioAsyncFifoClear:
			asyncFifo.clear();
			return answer();
		case dioAsyncFifoRead:
			return readAsyncFifo(Math.min((Integer) a[0], asyncFifo.size()));

		// pattern generation
		case dioSetPatternGenVoltageRange:
			genVoltage = (Double) a[0];
			return answer();
		case dioGetPatternGenVoltageRange:
			return answer(genVoltage);
		case dioSetPatternGenTriggerSource:
			genTrigger = (Integer) a[0];
			return answer();
		case dioGetPatternGenTriggerSource:
			return answer(genTrigger);
		case dioSetPatternGenPolarity:
			genPolarity = (Integer) a[0];
			return answer();
		case dioGetPatternGenPolarity:
			return answer(genPolarity);
		case dioSetPatternGenGatePolarity:
			genGatePolarity = (Integer) a[0];
			return answer();
		case dioGetPatternGenGatePolarity:
			return answer(genGatePolarity);
		case dioSetPatternGenLoopback:
			genLoopback = (Integer) a[0];
			return answer();
		case dioGetPatternGenLoopback:
			return answer(genLoopback);
		case dioSetPatternGenEndState:
			endState = ((int[]) a[0]).clone();
			return answer();
		case dioGetPatternGenEndState:
			return answer(endState.clone());
		case dioSetPatternGenNumPatterns: {
			notArmed(genArmed);
			// every pattern is erased
			int n = Math.max(1, Math.min(MAX_PATTERNS, (Integer) a[0]));
			patterns = new int[n][0];
			currentPattern = 0;
			loadId = -1;
			retrieveId = -1;
			return answer();
		}
		case dioGetPatternGenNumPatterns:
			return answer(patterns.length);
		case dioSetCurrentPattern:
			pattern((Integer) a[0]);
			currentPattern = (Integer) a[0];
			return answer();
		case dioGetCurrentPattern:
			return answer(currentPattern);
		case dioPatternGenArm:
			notArmed(genArmed);
			genArmed = true;
			return answer();
		case dioPatternGenAbort:
			genArmed = false;
			return answer();
		case dioStartLoadPattern: {
			notArmed(genArmed);
			int id = (Integer) a[0];
			int length = (Integer) a[1];
			pattern(id);
			if (length > PATTERN_MEMORY / patterns.length) {
				throw new Refusal(FWDIO_E_PATTERN_TOO_LONG);
			}
			if (length < 0) {
				throw new Refusal(VTEXDIO_E_WRONG_LENGTH);
			}
			loadId = id;
			loadBuffer = new int[length];
			loadPos = 0;
			return answer();
		}
		case dioFillPattern: {
			if ((Integer) a[0] != loadId) {
				throw new Refusal(FWDIO_E_INVALID_PATTERN);
			}
			int[] words = (int[]) a[1];
			if (loadPos + words.length > loadBuffer.length) {
				throw new Refusal(VTEXDIO_E_WRONG_LENGTH);
			}
			System.arraycopy(words, 0, loadBuffer, loadPos, words.length);
			loadPos += words.length;
			return answer();
		}
		case dioEndLoadPattern:
			if ((Integer) a[0] != loadId) {
				throw new Refusal(FWDIO_E_INVALID_PATTERN);
			}
			if (loadPos != loadBuffer.length) {
				throw new Refusal(VTEXDIO_E_WRONG_LENGTH);
			}
			patterns[loadId] = loadBuffer;
			loadId = -1;
			return answer();
		case dioStartRetrievePattern:
			pattern((Integer) a[0]);
			retrieveId = (Integer) a[0];
			retrievePos = 0;
			return answer(patterns[retrieveId].length);
		case dioFillRetrievePattern: {
			if ((Integer) a[0] != retrieveId) {
				throw new Refusal(FWDIO_E_INVALID_PATTERN);
			}
			int[] words = patterns[retrieveId];
			int end = Math.min(words.length, retrievePos + Math.max(0, (Integer) a[1]));
			int[] part = Arrays.copyOfRange(words, retrievePos, end);
			retrievePos = end;
			return answer(part);
		}

		// pattern acquisition
		case dioSetPatternAcqVoltageRange:
			acqVoltage = (Double) a[0];
			return answer();
		case dioGetPatternAcqVoltageRange:
			return answer(acqVoltage);
		case dioSetPatternAcqPolarity:
			acqPolarity = (Integer) a[0];
			return answer();
		case dioGetPatternAcqPolarity:
			return answer(acqPolarity);
		case dioSetPatternAcqGatePolarity:
			acqGatePolarity = (Integer) a[0];
			return answer();
		case dioGetPatternAcqGatePolarity:
			return answer(acqGatePolarity);
		case dioSetPatternAcqTriggerSource:
			acqTrigger = (Integer) a[0];
			return answer();
		case dioGetPatternAcqTriggerSource:
			return answer(acqTrigger);
		case dioSetPatternAcqLoopback:
			acqLoopback = (Integer) a[0];
			return answer();
		case dioGetPatternAcqLoopback:
			return answer(acqLoopback);
		case dioPatternAcqArm:
			notArmed(acqArmed);
			acqArmed = true;
			acqTriggered = false;
			return answer();
		case dioPatternAcqAbort:
			acqArmed = false;
			acqTriggered = false;
			return answer();
		case dioGetPatternAcqFifoCount:
			return answer(acqFifo.size());
		case dioPatternAcqFifoClear:
			acqFifo.clear();
			return answer();
		case dioPatternAcqFifoRead: {
			int[] words = new int[Math.min((Integer) a[0], acqFifo.size())];
			for (int i = 0; i < words.length; i++) {
				words[i] = acqFifo.poll();
			}
			return answer(words.length, words);
		}

		case dioSoftwareTrigger:
			softwareTrigger((Integer) a[0]);
			return answer();

		default:
			throw new Refusal(FWDIO_E_NOT_IMPLEMENTED);
		}
	}

	/** One reading of all ports as the card holds them now. */
	private Sample reading() {
		Sample s = new Sample();
		long now = System.currentTimeMillis();
		s.seconds = (int) (now / 1000);
		s.nanoseconds = (int) (now % 1000) * 1000000;
		// ports 1-4 in the first word and 5-8 in the second, port 1 in the low byte
		s.data = new int[2];
		for (int p = 0; p < NUM_PORTS; p++) {
			s.data[p / 4] |= data[p] << (8 * (p % 4));
		}
		s.polarity = polarity.clone();
		s.direction = direction.clone();
		s.source = source.clone();
		s.voltage = voltage.clone();
		s.overCurrent = 0;
		return s;
	}

	/** Takes n samples, oldest first, in the layout of the dioAsyncFifoRead response. */
	private Object[] readAsyncFifo(int n) {
		int[] seconds = new int[n], nanoseconds = new int[n], words = new int[2 * n], overCurrent = new int[n];
		int[] sources = new int[NUM_PORTS * n], polarities = new int[NUM_PORTS * n], directions = new int[NUM_PORTS * n];
		double[] voltages = new double[NUM_PORTS * n];
		for (int i = 0; i < n; i++) {
			Sample s = asyncFifo.poll();
			seconds[i] = s.seconds;
			nanoseconds[i] = s.nanoseconds;
			words[2 * i] = s.data[0];
			words[2 * i + 1] = s.data[1];
			overCurrent[i] = s.overCurrent;
			System.arraycopy(s.voltage, 0, voltages, NUM_PORTS * i, NUM_PORTS);
			System.arraycopy(s.source, 0, sources, NUM_PORTS * i, NUM_PORTS);
			System.arraycopy(s.polarity, 0, polarities, NUM_PORTS * i, NUM_PORTS);
			System.arraycopy(s.direction, 0, directions, NUM_PORTS * i, NUM_PORTS);
		}
		return answer(n, seconds, nanoseconds, words, voltages, sources, polarities, directions, overCurrent);
	}

	/**
	 * The generator's outputs are wired to the acquisition inputs: triggering generation sends the
	 * current pattern once, and an armed, triggered acquisition records each word.
	 */
	private void softwareTrigger(int which) throws Refusal {
		boolean gen = which == SW_TRIG_BOTH || which == SW_TRIG_GEN;
		boolean acq = which == SW_TRIG_BOTH || which == SW_TRIG_ACQ;
		if (gen && !genArmed || acq && !acqArmed) {
			throw new Refusal(FWDIO_E_NOT_ARMED);
		}
		if (gen && genTrigger != TRIGGER_SOFTWARE || acq && acqTrigger != TRIGGER_SOFTWARE) {
			throw new Refusal(FWDIO_E_TRIGGER_SOURCE_NOT_SOFTWARE);
		}
		if (acq) {
			acqTriggered = true;
		}
		if (gen && acqArmed && acqTriggered) {
			for (int word : patterns[currentPattern]) {
				if (acqFifo.size() >= ACQ_FIFO_SIZE) {
					if (acqLoopback != FIFO_OVERWRITE) {
						continue;
					}
					acqFifo.poll();
				}
				acqFifo.add(word);
			}
		}
	}
}
