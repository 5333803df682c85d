package ex;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * The link to the instrument: one TCP connection that carries batches of requests to a slot.
 * <p>
 * Wire format, big-endian: a batch is the slot, the number of requests, then each request's
 * opcode and its arguments in the classes its template lists. The instrument answers each request
 * in order with the response opcode and the arguments of the response template. A refused request
 * ends the batch, and nothing more is answered for it.
 */
public class Client {

	/**
	 * The port used when the host is given without one.
	 */
	public static final int DEFAULT_PORT = 7180;

	/**
	 * A request or response layout: the opcode, the classes of its arguments (null for none), and
	 * where the return code sits with the value it must have (index -1 for no return code).
	 */
	public interface OperationTemplate {
		int getOpcode();
		Class<?>[] getArgs();
		int getRetIndex();
		Object getRetVal();
	}

	/**
	 * A constant that stands for an int code on the wire.
	 */
	public interface IntValue {
		int intValue();
	}

	/**
	 * One request with its arguments, or one response that opSendRecv fills in.
	 */
	public static class Operation {
		private final OperationTemplate template;
		private Object[] args;

		private Operation(OperationTemplate template, Object[] args) {
			this.template = template;
			this.args = args;
		}

		public Object getArg(int index) {
			return args[index];
		}
	}

	/**
	 * Thrown when the instrument answers a request with a return code other than the expected one.
	 */
	public static class RetvalException extends IOException {
		public static final long serialVersionUID = -1;

		private final Object retval;

		public RetvalException(Object retval) {
			super(retval instanceof Integer
					? String.format("instrument returned error 0x%08X", (Integer) retval)
					: "instrument returned " + retval);
			this.retval = retval;
		}

		public Object getRetval() {
			return retval;
		}
	}

	public static Operation opCreate(OperationTemplate template, Object... args) {
		return new Operation(template, args);
	}

	private final Socket socket;
	private final DataInputStream in;
	private final DataOutputStream out;

	public Client(String host, int port) throws IOException {
		socket = new Socket(host, port);
		in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
	}

	public InetAddress getInetAddress() {
		return socket.getInetAddress();
	}

	public void close() {
		try {
			socket.close();
		} catch (IOException e) {
			// already gone
		}
	}

	/**
	 * Sends the requests as one batch and fills each response in order. Synchronized because the
	 * monitor thread and the panels' workers share one client.
	 */
	public synchronized void opSendRecv(int slot, Operation[] send, Operation[] recv) throws IOException {
		out.writeInt(slot);
		out.writeInt(send.length);
		for (Operation op : send) {
			out.writeInt(op.template.getOpcode());
			writeArgs(out, op.template.getArgs(), op.args);
		}
		out.flush();

		for (Operation op : recv) {
			int opcode = in.readInt();
			if (opcode != op.template.getOpcode()) {
				throw new IOException(String.format("unexpected response 0x%x, expected 0x%x", opcode, op.template.getOpcode()));
			}
			op.args = readArgs(in, op.template.getArgs());
			int retIndex = op.template.getRetIndex();
			if (retIndex >= 0 && !op.template.getRetVal().equals(op.args[retIndex])) {
				throw new RetvalException(op.args[retIndex]);
			}
		}
	}

	/**
	 * Writes the arguments in the classes given. The instrument reads them back with readArgs.
	 */
	public static void writeArgs(DataOutputStream out, Class<?>[] classes, Object[] args) throws IOException {
		if (classes == null) {
			return;
		}
		for (int i = 0; i < classes.length; i++) {
			Object arg = args[i];
			if (classes[i] == Integer.class) {
				out.writeInt(((Number) arg).intValue());
			} else if (classes[i] == Double.class) {
				out.writeDouble(((Number) arg).doubleValue());
			} else if (classes[i] == Boolean.class) {
				out.writeBoolean((Boolean) arg);
			} else if (classes[i] == String.class) {
				out.writeUTF((String) arg);
			} else if (classes[i] == int[].class) {
				int[] values = (int[]) arg;
				out.writeInt(values.length);
				for (int v : values) {
					out.writeInt(v);
				}
			} else if (classes[i] == double[].class) {
				double[] values = (double[]) arg;
				out.writeInt(values.length);
				for (double v : values) {
					out.writeDouble(v);
				}
			} else {
				throw new IOException("cannot send " + classes[i].getSimpleName());
			}
		}
	}

	public static Object[] readArgs(DataInputStream in, Class<?>[] classes) throws IOException {
		if (classes == null) {
			return new Object[0];
		}
		Object[] args = new Object[classes.length];
		for (int i = 0; i < classes.length; i++) {
			if (classes[i] == Integer.class) {
				args[i] = in.readInt();
			} else if (classes[i] == Double.class) {
				args[i] = in.readDouble();
			} else if (classes[i] == Boolean.class) {
				args[i] = in.readBoolean();
			} else if (classes[i] == String.class) {
				args[i] = in.readUTF();
			} else if (classes[i] == int[].class) {
				int[] values = new int[in.readInt()];
				for (int j = 0; j < values.length; j++) {
					values[j] = in.readInt();
				}
				args[i] = values;
			} else if (classes[i] == double[].class) {
				double[] values = new double[in.readInt()];
				for (int j = 0; j < values.length; j++) {
					values[j] = in.readDouble();
				}
				args[i] = values;
			} else {
				throw new IOException("cannot receive " + classes[i].getSimpleName());
			}
		}
		return args;
	}
}
