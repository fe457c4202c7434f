/*
 * Runs Driver against a script installed from a raw resource, whose log file records each start
 * with its interface and filters. The tests install and start drivers, stop them one at a time or
 * all together, and check that the checking loop restarts a dead driver only a limited number of
 * times. Drivers are shared across tests, so every test ends by flushing them all.
 */
package fentenex.flowoid.exporter;

import android.content.Context;
import android.os.SystemClock;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import fentenex.flowoid.exporter.example.ExampleExporter;
import fentenex.flowoid.exporter.example.ExampleRun;
import fentenex.flowoid.exporter.example.R;

import static fentenex.flowoid.exporter.example.ExampleRun.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DriverTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@After
	public void stopDrivers() {
		// Stops every driver used here, so none carries over into the next test.
		Driver.flushUsedDrivers();
	}

	private String log() {
		File log = new File(context.getFilesDir(), "driver_ip.log");
		try {
			// A missing log reads as empty, so await keeps polling until the driver has written
			// it.
			return log.exists() ? new String(Files.readAllBytes(log.toPath())) : "";
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Each use rewrites the stand-in script, so the next one waits until this driver's shell has read it.
	 */
	private Driver use(String netInterface) {
		Driver driver = Driver.use(context, R.raw.driver, netInterface, "ip");
		await(() -> log().contains("driver: interface=" + netInterface + " filters=ip\n"));
		return driver;
	}

	@Test
	public void useInstallsAndStartsTheDriverAsRoot() throws Exception {
		ExporterService.setPrefCheckDriversInterval(0);
		// The filters hold spaces and quotes, and the log shows they reach the driver unchanged.
		Driver driver = Driver.use(context, R.raw.driver, "eth0", "not host 'a b'");

		File installed = new File(context.getFilesDir(), driver.getFilename());
		assertEquals("driver", driver.getFilename());
		// The installed file is named after the resource and matches the resource file byte for
		// byte.
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/res/raw/driver")), Files.readAllBytes(installed.toPath()));
		assertTrue(installed.canExecute());
		await(() -> log().contains("driver: interface=eth0 filters=not host 'a b'\n"));
		assertTrue(driver.isWorking());
	}

	@Test
	public void stopAndFlushKillEveryDriverUsedWithCheckingOff() {
		ExporterService.setPrefCheckDriversInterval(0);
		Driver first = use("eth0");
		Driver second = use("eth1");
		Driver third = use("eth2");

		// Stopping one driver leaves the others running, and flushing then stops the rest.
		assertTrue(first.stop());
		await(() -> !first.isWorking());
		assertTrue(second.isWorking() && third.isWorking());
		Driver.flushUsedDrivers();
		await(() -> !second.isWorking() && !third.isWorking());
	}

	@Test
	public void checkingLoopRestartsADeadDriverThenGivesUp() throws Exception {
		ExampleRun.setPreferences(9101, 9);
		ExporterService.setPrefCheckDriversInterval(1);
		ExampleExporter service = ExampleRun.start();
		// Connecting only confirms that the service is up and listening on its port.
		ExampleRun.connectDriver().close();
		// The service's own driver has a checking loop of its own, which checks every driver too.
		Driver.flushUsedDrivers();
		Driver driver = use("dead0");

		// From now on the driver fails as soon as it starts.
		Path failing = Files.createTempFile(context.getFilesDir().toPath(), "failing", "");
		// The script is written to a temporary file and then moved over the installed one. Once
		// started, it logs "restarted" with its interface argument and exits with status 1.
		Files.write(failing, "#!/bin/sh\necho \"restarted $1\" >&2\nexit 1\n".getBytes());
		failing.toFile().setExecutable(true);
		Files.move(failing, new File(context.getFilesDir(), driver.getFilename()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		// Kills the running driver, so the checking loop finds it dead and starts the failing
		// script in its place.
		Runtime.getRuntime().exec(new String[] {"pkill", "-9", "-f", "driver dead0"}).waitFor();

		int fails = Driver.getStatDriverFails();
		// Each round waits for the driver to be down, moves the clock one check interval, and
		// waits for the fail count to reach fails + 1, then + 2, then + 3.
		for (int restart = 1; restart <= 3; restart++) {
			await(() -> !driver.isWorking());
			SystemClock.sleep(1000);
			int restarts = fails + restart;
			await(() -> Driver.getStatDriverFails() == restarts);
		}
		await(() -> !driver.isWorking());
		// Three more checks pass without a restart, because the loop has given up. The count stays
		// at fails + 3 and the log holds exactly three restarts.
		for (int check = 0; check < 3; check++)
			SystemClock.sleep(1000);
		Thread.sleep(500);
		assertEquals(fails + 3, Driver.getStatDriverFails());
		assertEquals(3, log().split("restarted dead0").length - 1);
		service.onDestroy();
	}
}
