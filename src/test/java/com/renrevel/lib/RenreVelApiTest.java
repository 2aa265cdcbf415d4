package com.renrevel.lib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.RenreVelServer;

//each call goes from an Activity on the main thread to the stand-in in stubs/ and back through its callback

@RunWith(RobolectricTestRunner.class)
public class RenreVelApiTest {

	private static final String KEY = "dev-key";
	private RenreVelServer server;
	private ExampleActivity act;

	@Before
	public void setUp() throws Exception {
		server = new RenreVelServer(0, 16);
		ConstantKey.base_url = server.url();
		act = Robolectric.buildActivity(ExampleActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	//idles the main looper until the callback comes, for ten seconds at most
	private List<Object> answer() throws InterruptedException {
		for (int i = 0; i < 1000 && act.last == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		List<Object> last = act.last;
		act.last = null;
		return last;
	}

	private void agegate(String device, LocalDate dob) throws InterruptedException {
		RenreVelApi.agegate(act, KEY, device, "" + dob.getYear(), "" + dob.getMonthValue(), "" + dob.getDayOfMonth());
		assertEquals(Arrays.asList("agegate", "ok", "date of birth saved"), answer());
	}

	@Test
	public void register() throws Exception {
		RenreVelApi.register(act, KEY, "phone-1", "Pixel", "alice");
		assertEquals(Arrays.asList("register", "ok", "device registered to alice"), answer());
	}

	@Test
	public void isRegistered() throws Exception {
		RenreVelApi.register(act, KEY, "phone-1", "Pixel", "alice");
		answer();
		RenreVelApi.isRegistered(act, KEY, "phone-1");
		assertEquals(Arrays.asList("isregistered", "ok", "device status", true, false), answer());
	}

	@Test
	public void agegate() throws Exception {
		agegate("phone-1", LocalDate.now().minusYears(20));
	}

	@Test
	public void associateData() throws Exception {
		RenreVelApi.associateData(act, KEY, "phone-1", "game", "level", "3");
		assertEquals(Arrays.asList("associate", "ok", "data associated"), answer());
	}

	@Test
	public void check() throws Exception {
		RenreVelApi.register(act, KEY, "phone-1", "Pixel", "alice");
		answer();
		agegate("phone-1", LocalDate.now().minusYears(8));
		RenreVelApi.associateData(act, KEY, "phone-1", "game", "level", "3");
		answer();
		RenreVelApi.associateData(act, KEY, "phone-1", "game", "name", "Al & \"Bo\"");
		answer();
		RenreVelApi.check(act, KEY, "phone-1", "game");
		answer();
		RenreVelApi.check(act, KEY, "phone-1", "game");
		assertEquals(Arrays.asList("check", "ok", "app checked", 1, true, false, true, 1, true, true, true, 2,
				true, true, true, true, "{\"level\":\"3\",\"name\":\"Al & \\\"Bo\\\"\"}"), answer());
	}

	@Test
	public void emptyKeyStillCallsBackWithNothing() throws Exception {
		RenreVelApi.check(act, "", "phone-1", "game");
		assertEquals(Arrays.asList("check", "", "", 0, false, false, false, 0, false, false, false, 0,
				false, false, false, false, ""), answer());
	}
}
