package s.f.erp.remote.client.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DailyRollingFileAppenderTest {

    private static final long DAY = 24L * 60 * 60 * 1000;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static LoggingEvent event(long time, String msg) {
        return new LoggingEvent(Logger.class.getName(), Logger.getLogger("test"), time, Level.INFO, msg, null);
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private static String day(long time) {
        return new SimpleDateFormat(".yyyy-MM-dd").format(new Date(time));
    }

    @Test
    public void newDayArchivesTheLogUnderItsDateAndStartsAFreshOne() throws Exception {
        File log = new File(tmp.getRoot(), "home/log/sf-erp-client.log");
        long today = System.currentTimeMillis();
        DailyRollingFileAppender appender = new DailyRollingFileAppender(new PatternLayout("%m%n"), log.getPath(), ".yyyy-MM-dd", false);

        appender.doAppend(event(today, "hoy"));
        appender.doAppend(event(today + DAY, "mañana"));
        appender.close();

        assertEquals("hoy\n", read(new File(log.getPath() + day(today))));
        assertEquals("mañana\n", read(log));
    }

    @Test
    public void staticFileDateWritesEachDayToItsOwnDatedFile() throws Exception {
        File log = new File(tmp.getRoot(), "log/sf-erp-client.log");
        long today = System.currentTimeMillis();
        DailyRollingFileAppender appender = new DailyRollingFileAppender(new PatternLayout("%m%n"), log.getPath(), ".yyyy-MM-dd", true);

        appender.doAppend(event(today, "hoy"));
        appender.doAppend(event(today + DAY, "mañana"));
        appender.close();

        assertFalse(log.exists());
        assertEquals("hoy\n", read(new File(log.getPath() + day(today))));
        assertEquals("mañana\n", read(new File(log.getPath() + day(today + DAY))));
    }
}
