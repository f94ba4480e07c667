/*
 * Captures the log output of Timer and TimeAggregator to check what they write and at which level.
 * A LogWriter added to the context's LogSystem keeps only entries whose key contains metricsTest,
 * printing each one to a string. It is removed in finally so that other logging is unaffected. The
 * call sequence also checks that a Timer throws IllegalStateException on stop before start and on
 * a second start.
 */
package com.alvefen.support.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alvefen.core.lang.Level;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.log.impl.LogEntry;
import com.alvefen.core.log.impl.LogSystem;
import com.alvefen.core.log.sacore.writer.LogWriter;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.system.SaSystem;
import com.alvefen.core.text.ssd.FormatString;
import com.alvefen.core.text.writer.TextPrinter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class MetricsTest {

	@Test
	void timersLogTheirDurationsAtMetricLevel() {
		ActorContext ctx = SaSystem.system().newActorContext(new MultiPartName("test", "metrics"));
		List<String> lines = new ArrayList<>();
		LogWriter capture = new LogWriter() {
			@Override
			public void write(ActorContext c, FormatString msg, LogEntry entry) {
				// Filtering on the key id drops every other entry sent through the same log
				// system.
				if (entry.keyId().toString().contains("metricsTest"))
					lines.add(TextPrinter.forString(c).print(Level.LOG, msg, entry).done().toString());
			}

			@Override
			public void asyncClose() {
			}

			@Override
			public void close() {
			}
		};
		LogSystem logSystem = LogSystem.subsystemKey.get(ctx);
		logSystem.addLogWriters(List.of(capture));
		try {
			Timer timer = new Timer("metricsTest");
			assertThrows(IllegalStateException.class, timer::stop);
			// add credits 2.5 seconds directly, and log writes the first captured line at METRIC
			// level as 2.500s.
			timer.add(Duration.ofMillis(2500)).log(ctx);
			timer.start();
			assertThrows(IllegalStateException.class, timer::start);
			// Logged while the timer is still running, this second line comes out at INFO. Only
			// its first 21 characters are checked, since the rest depends on elapsed time.
			timer.log(ctx);

			TimeAggregator aggregator = new TimeAggregator("metricsTest");
			// An aggregator with no recorded runs adds no line, which is why exactly three lines
			// are expected in total.
			aggregator.log(ctx);
			// Unlike Timer, the aggregator accepts stop before start. stop(4) leads to the runs=4
			// in the logged line.
			aggregator.stop().start().stop(4);
			aggregator.log(ctx);
		} finally {
			logSystem.removeLogWriters(w -> w == capture);
		}
		// The three lines are the timer's two logs and the aggregator's second log, in call order.
		assertEquals(3, lines.size(), lines.toString());
		assertEquals("METRIC metricsTest: 2.500s", lines.get(0).trim());
		assertEquals("INFO metricsTest: 2.5", lines.get(1).trim().substring(0, 21));
		assertEquals(true, lines.get(2).trim().matches("METRIC metricsTest: total=\\S+s, runs=4, avg=\\S+s"), lines.get(2));
	}
}
