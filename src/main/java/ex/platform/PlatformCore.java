package ex.platform;

import ex.Client;
import ex.Client.Operation;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

import static ex.Client.opCreate;

/**
 * Calls that every card shares: the instrument's identity requests, and helpers for the panels.
 */
public class PlatformCore {

	/**
	 * Request table of the platform, in the form of the card tables. Opcodes start at 0x010000,
	 * apart from every card's range.
	 */
	public enum Req implements Client.OperationTemplate {
		platformGetFirmwareVersion(0x010000),
		platformGetModuleModel(0x010001, Integer.class),
		platformGetModuleVersion(0x010002, Integer.class);

		private final int opcode;
		private final Class<?>[] args;

		private Req(int opcode) {
			this(opcode, (Class<?>[])null);
		}
		private Req(int opcode, Class<?>... args) {
			this.opcode = opcode;
			this.args = args;
		}
		@Override
		public final int getOpcode() {
			return opcode;
		}
		@Override
		public final Class<?>[] getArgs() {
			return args;
		}
		@Override
		public final int getRetIndex() {
			return -1;
		}
		@Override
		public final Object getRetVal() {
			return null;
		}
	}

	/**
	 * Response table: the return code at 0, which must be 0, then the answer. Each response opcode
	 * is -(request + 1).
	 */
	public enum Resp implements Client.OperationTemplate {
		platformGetFirmwareVersion(-0x010001, Integer.class, String.class),
		platformGetModuleModel(-0x010002, Integer.class, String.class),
		platformGetModuleVersion(-0x010003, Integer.class, String.class);

		private final int opcode;
		private final Class<?>[] args;

		private Resp(int opcode, Class<?>... args) {
			this.opcode = opcode;
			this.args = args;
		}
		@Override
		public final int getOpcode() {
			return opcode;
		}
		@Override
		public final Class<?>[] getArgs() {
			return args;
		}
		@Override
		public final int getRetIndex() {
			return 0;
		}
		@Override
		public final Object getRetVal() {
			return 0;
		}
	}

	/**
	 * The constant whose intValue() is code, or null when none has it.
	 */
	public static <T extends Client.IntValue> T valueOf(T[] values, int code) {
		for (T value : values) {
			if (value.intValue() == code) {
				return value;
			}
		}
		return null;
	}

	/**
	 * Readable text for a failure. A worker's ExecutionException is reported by its cause.
	 */
	public static String getMessage(Throwable e) {
		if (e instanceof ExecutionException && e.getCause() != null) {
			e = e.getCause();
		}
		if (e.getMessage() == null) {
			return e.toString();
		}
		return e.getMessage();
	}

	public static String getFirmwareVersion(Client client, int slot) throws IOException {
		return ask(client, slot, opCreate(Req.platformGetFirmwareVersion), opCreate(Resp.platformGetFirmwareVersion));
	}

	public static String getModuleModel(Client client, int slot, int chassis) throws IOException {
		return ask(client, slot, opCreate(Req.platformGetModuleModel, chassis), opCreate(Resp.platformGetModuleModel));
	}

	public static String getModuleVersion(Client client, int slot, int chassis) throws IOException {
		return ask(client, slot, opCreate(Req.platformGetModuleVersion, chassis), opCreate(Resp.platformGetModuleVersion));
	}

	private static String ask(Client client, int slot, Operation send, Operation recv) throws IOException {
		client.opSendRecv(slot, new Operation[] {send}, new Operation[] {recv});
		return (String) recv.getArg(1);
	}

	private PlatformCore() {
	}
}
