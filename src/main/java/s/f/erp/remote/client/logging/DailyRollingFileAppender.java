package s.f.erp.remote.client.logging;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.spi.ErrorCode;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Archivo de log que cambia cada vez que cambia la fecha formateada con datePattern (con
 * ".yyyy-MM-dd", una vez al día).
 * <ul>
 * <li>staticFileDate = false: se escribe siempre en <code>file</code>; al cambiar de día el archivo
 * se renombra a <code>file + fecha</code> (por ejemplo sf-erp-client.log.2024-05-01) y se abre uno
 * nuevo.</li>
 * <li>staticFileDate = true: el archivo activo ya lleva la fecha en el nombre
 * (sf-erp-client.log.2024-05-01); al cambiar de día se abre el del día nuevo y no se renombra
 * nada.</li>
 * </ul>
 * El directorio del archivo se crea si no existe.
 */
public class DailyRollingFileAppender extends FileAppender {

    private final String baseFileName;
    private final SimpleDateFormat datePattern;
    private final boolean staticFileDate;
    /** Fecha formateada del archivo abierto */
    private String currentPeriod;

    public DailyRollingFileAppender(Layout layout, String file, String datePattern, boolean staticFileDate) throws IOException {
        this.layout = layout;
        this.baseFileName = file;
        this.datePattern = new SimpleDateFormat(datePattern);
        this.staticFileDate = staticFileDate;

        File parent = new File(file).getAbsoluteFile().getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("No se pudo crear el directorio de logs " + parent);
        }

        currentPeriod = format(System.currentTimeMillis());
        if (!staticFileDate) {
            // Un log que quedó de un día anterior se archiva con la fecha de su última escritura.
            File previous = new File(file);
            if (previous.isFile() && previous.length() > 0) {
                String previousPeriod = format(previous.lastModified());
                if (!previousPeriod.equals(currentPeriod)) {
                    archive(previousPeriod);
                }
            }
        }
        setFile(activeFileName(currentPeriod), true, bufferedIO, bufferSize);
    }

    @Override
    protected void subAppend(LoggingEvent event) {
        String period = format(event.timeStamp);
        if (!period.equals(currentPeriod)) {
            rollOver(period);
        }
        super.subAppend(event);
    }

    private void rollOver(String newPeriod) {
        closeFile();
        if (!staticFileDate) {
            archive(currentPeriod);
        }
        currentPeriod = newPeriod;
        try {
            setFile(activeFileName(newPeriod), true, bufferedIO, bufferSize);
        } catch (IOException e) {
            errorHandler.error("No se pudo abrir el archivo de log " + activeFileName(newPeriod), e, ErrorCode.FILE_OPEN_FAILURE);
        }
    }

    /**
     * Renombra el archivo base a base + fecha, reemplazando uno anterior con ese nombre.
     */
    private void archive(String period) {
        File target = new File(baseFileName + period);
        if (target.exists()) {
            target.delete();
        }
        File current = new File(baseFileName);
        if (current.exists() && !current.renameTo(target)) {
            errorHandler.error("No se pudo renombrar " + baseFileName + " a " + target);
        }
    }

    private String activeFileName(String period) {
        return staticFileDate ? baseFileName + period : baseFileName;
    }

    private String format(long millis) {
        return datePattern.format(new Date(millis));
    }
}
