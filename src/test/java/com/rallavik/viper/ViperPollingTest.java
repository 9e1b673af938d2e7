package com.rallavik.viper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.wellalin.pollingsystem.PollingHome;

/** The viper driver in the polling system's modes. */
@Timeout(60)
class ViperPollingTest {

	@TempDir
	Path dir;

	/** Its info names no status and no quick poll, so these modes end in the code's own answers. */
	@Test
	void theViperDriverAnswersEachModeWithWhatItDoesNotOffer() throws Exception {
		PollingHome home = new PollingHome(dir);
		java.io.File config = home.config("", PollingHome.row("VP1", "viper", "X", "S/N", 1, "X", "X", "X", "download"));

		assertEquals(0, home.run(config, 1));
		assertEquals(0, home.run(config, 5));
		assertEquals(0, home.run(config, 8));

		List<String> log = home.dayLog();
		assertTrue(log.contains("VP1 1,1,download_failed,Function not available: getDataFilesWaiting"), log.toString());
		assertTrue(log.contains("VP1 1,0,connecting,Mode not supported: QuickPoll"), log.toString());
		assertTrue(log.contains("VP1 1,1,completed"), log.toString());
		assertEquals(List.of(), home.errors);
	}
}
