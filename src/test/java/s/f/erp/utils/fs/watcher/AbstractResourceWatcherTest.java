package s.f.erp.utils.fs.watcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class AbstractResourceWatcherTest {

    @Test
    public void keepsCheckingEveryIntervalAndForwardsEventsEvenAfterAFailedCheck() throws Exception {
        final List<String> events = new CopyOnWriteArrayList<String>();
        final AtomicInteger checks = new AtomicInteger();
        final CountDownLatch secondCheckDone = new CountDownLatch(1);
        AbstractResourceWatcher watcher = new AbstractResourceWatcher(1, "MonitorID:prueba") {
            @Override
            protected void doInterval() {
                if (checks.incrementAndGet() == 1) {
                    throw new IllegalStateException("falla en la primera revisión");
                }
                if (secondCheckDone.getCount() > 0) {
                    resourceAdded("nuevo");
                    resourceChanged("cambiado");
                    resourceDeleted("borrado");
                    secondCheckDone.countDown();
                }
            }
        };
        watcher.addListener(new IFileListener() {
            public void onStart(Object r) { events.add("start:" + r); }
            public void onStop(Object r) { events.add("stop:" + r); }
            public void onAdd(Object r) { events.add("add:" + r); }
            public void onChange(Object r) { events.add("change:" + r); }
            public void onDelete(Object r) { events.add("delete:" + r); }
        });

        long t0 = System.currentTimeMillis();
        watcher.start();
        watcher.monitoringStarted("dir");
        assertTrue(secondCheckDone.await(5, TimeUnit.SECONDS));
        watcher.stop();
        watcher.monitoringStopped("dir");

        assertTrue("la segunda revisión llega tras dos intervalos", System.currentTimeMillis() - t0 >= 1900);
        assertEquals("[start:dir, add:nuevo, change:cambiado, delete:borrado, stop:dir]", events.toString());
    }
}
