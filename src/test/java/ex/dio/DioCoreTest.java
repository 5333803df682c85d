package ex.dio;

import ex.Client;
import ex.Client.Operation;
import ex.platform.PlatformCore;
import ex.spec.Dio;
import ex.spec.DioConstants.VTEXDioDirectionEnum;
import ex.spec.DioConstants.VTEXDioModeEnum;
import ex.spec.DioConstants.VTEXDioVoltageSourceEnum;
import ex.spec.DioErrors;
import stub.DioCardStandIn;

import java.io.IOException;
import java.util.Vector;
import java.util.concurrent.ExecutionException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static ex.Client.opCreate;
import static org.junit.Assert.*;

/**
 * Job 15, DioCore for callers, and the rules of the link that every job rests on.
 */
public class DioCoreTest {

	private DioCardStandIn card;
	private Client client;

	@Before
	public void connect() throws IOException {
		card = new DioCardStandIn(0, 1);
		client = new Client("localhost", card.getPort());
	}

	@After
	public void disconnect() throws IOException {
		client.close();
		card.close();
	}

	@Test
	public void publicCallsWorkAgainstTheCard() throws IOException {
		DioCore.SetImmAsyncDirection(client, 1, 4, VTEXDioDirectionEnum.VTEXDioDirectionOutput);
		assertEquals(VTEXDioDirectionEnum.VTEXDioDirectionOutput, DioCore.getPortDirection(client, 1, 4));
		assertEquals(VTEXDioDirectionEnum.VTEXDioDirectionInput, DioCore.getPortDirection(client, 1, 3));

		DioCore.setImmAsyncDataSingle(client, 1, 4, 200);
		assertEquals(Integer.valueOf(200), DioCore.getPortData(client, 1, 4));
		// a port whose voltage is not set reads null; PortData keeps its place with a null
		DioCore.SetImmAsyncVoltageSource(client, 1, 2, VTEXDioVoltageSourceEnum.VTEXDioVoltageSourceUser);
		assertNull(DioCore.getPortData(client, 1, 2));
		DioCore.PortData ports = new DioCore.PortData();
		ports.get(client, 1, DioCore.getNumPorts(client, 1));
		assertEquals(8, ports.data.size());
		assertNull(ports.data.get(2));
		assertEquals(Integer.valueOf(200), ports.data.get(4));

		// patterns go in chunks of 4096 words both ways
		Vector<Integer> words = new Vector<Integer>();
		for (int i = 0; i < 10000; i++) {
			words.add(i * 7919);
		}
		DioCore.sendPatternData(client, 1, 0, words);
		assertEquals(words, DioCore.getPatternData(client, 1, 0));
		DioCore.CurrentPatternValues current = new DioCore.CurrentPatternValues(0);
		current.getCurrentState(client, 1);
		assertEquals(words, current.data);
		// a second call replaces the words instead of adding to them
		current.getCurrentState(client, 1);
		assertEquals(10000, current.data.size());
		// an empty pattern is announced as 0 and sent as one empty fill
		DioCore.sendPatternData(client, 1, 0, new Vector<Integer>());
		assertTrue(DioCore.getPatternData(client, 1, 0).isEmpty());
	}

	@Test
	public void aRefusalEndsTheBatchWithItsCode() throws IOException {
		Operation[] send = {opCreate(Dio.Req.dioSetMode, VTEXDioModeEnum.VTEXDioModePattern.intValue()),
				opCreate(Dio.Req.dioSetCurrentPattern, 5),
				opCreate(Dio.Req.dioSetMode, VTEXDioModeEnum.VTEXDioModeNormal.intValue())};
		Operation[] recv = {opCreate(Dio.Resp.dioSetMode), opCreate(Dio.Resp.dioSetCurrentPattern), opCreate(Dio.Resp.dioSetMode)};
		try {
			client.opSendRecv(1, send, recv);
			fail("pattern 5 is outside the partition");
		} catch (Client.RetvalException e) {
			assertEquals(DioErrors.FWDIO_E_INVALID_PATTERN, e.getRetval());
			assertTrue(PlatformCore.getMessage(new ExecutionException(e)).contains("80088007"));
		}
		// the request before the refusal ran, the one after did not, and the link is still in step
		assertEquals(VTEXDioModeEnum.VTEXDioModePattern, DioCore.getMode(client, 1));

		try {
			DioCore.getMode(client, 2);
			fail("no card in slot 2");
		} catch (Client.RetvalException e) {
			assertEquals(DioErrors.FWDIO_E_NOT_IMPLEMENTED, e.getRetval());
		}
		try {
			client.opSendRecv(1, new Operation[] {opCreate(Dio.Req.dioNull)}, new Operation[] {opCreate(Dio.Resp.dioGetMode)});
			fail("answered with another response");
		} catch (Client.RetvalException e) {
			fail("not a refusal");
		} catch (IOException expected) {
		}
	}

	@Test
	public void valueOfGivesNullForAnUnknownCode() {
		assertEquals(VTEXDioModeEnum.VTEXDioModeScanlist, PlatformCore.valueOf(VTEXDioModeEnum.values(), 1002));
		assertNull(PlatformCore.valueOf(VTEXDioModeEnum.values(), 1003));
	}
}
