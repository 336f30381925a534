/*
 * Filesystem helpers: writing a byte array to a file, moving a file into a directory by copying
 * and then deleting the source, finding an unused "name(n).ext" name for a copy, and checking or
 * creating a working directory. Write and naming failures surface as InvalidDataException and move
 * failures as IOException.
 */
package s.f.erp.remote.client.utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

import s.f.util.InvalidDataException;

public class ERPFileUtils {

    private static Logger log = Logger.getLogger(ERPFileUtils.class);

    /**
     * Synchronized on the class, so writes through this method never overlap; an existing file is
     * overwritten, an IOException while opening or writing is wrapped, and a failure while
     * flushing or closing is only logged.
     */
    public synchronized static void writeFile(File file, byte[] data) throws InvalidDataException {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            fos.write(data);
        } catch (IOException e) {
            throw new InvalidDataException(e);
        } finally {
            try {
                if (fos != null) {
                    fos.flush();
                    fos.close();
                }
            } catch (IOException e) {
                Logger.getRootLogger().warn("Error escribiendo archivo " + file);
            }
        }
    }

    /**
     * When dir is not a directory, for example a file path, its parent is used; a file of the same
     * name there is overwritten. The return value is the result of deleting the source, so false
     * means the copy exists and the source was not removed.
     */
    public static boolean moveFile(File fileToMove, File dir) throws IOException {
        if (fileToMove == null || dir == null) {
            throw new FileNotFoundException("No se proporcionó el archivo a mover o el directorio destino.");
        }
        if (!fileToMove.exists()) {
            throw new FileNotFoundException("No existe el archivo que se quiere mover " + fileToMove);
        }
        try {
            if (!dir.isDirectory()) {
                dir = dir.getParentFile();
            }
            File newPath = new File(dir, fileToMove.getName());
            if (newPath.isFile()) {
                Logger.getRootLogger().info("El archivo " + newPath + " ya existe, se va a sobreescribir.");
            }
            FileUtils.copyFile(fileToMove, newPath);
            return fileToMove.delete();
        } catch (IOException e) {
            Logger.getRootLogger().debug("error  ", e);
            throw e;
        }
    }

    /**
     * The name must contain a dot or the extension substring throws. Example: /d/a.xml gives
     * /d/a(1).xml, and /d/a(1).xml gives /d/a(2).xml; the method recurses until it finds a name
     * that does not exist.
     */
    public static File getNextFileForCopy(File file) throws InvalidDataException {
        String name = file.getName();
        String relativePath = file.getAbsolutePath().substring(0, file.getAbsolutePath().indexOf(name));
        String ext = name.substring(name.lastIndexOf("."));
        name = name.substring(0, name.length() - ext.length());
        int opPar = name.lastIndexOf("(");
        int closPar = name.lastIndexOf(")");

        String newName = null;

        if (opPar == -1 || closPar == -1 || opPar > closPar) {
            newName = relativePath + name.concat("(1)" + ext);
        } else {
            try {
                // Text inside the last parentheses that is not a number, as in "a(b).xml", fails
                // here and ends in InvalidDataException.
                int numCopia = Integer.parseInt(name.substring(opPar + 1, closPar));
                newName = name.substring(0, opPar);
                ++numCopia;
                newName = relativePath + newName.concat("(" + numCopia + ")" + ext);
            } catch (Exception e) { throw new InvalidDataException("No se pudo crear una copia del archivo " + file); }
        }
        file = new File(newName);
        if (file.exists()) {
            return getNextFileForCopy(file);
        } else {
            return file;
        }
    }

    /**
     * A null path is rejected, and a missing directory is created together with its parents before
     * the directory, read and write checks run.
     */
    public static File getDirIfValid(String path) throws InvalidDataException {
        if (path == null) {
            throw new InvalidDataException(String.format("No se especificó una ruta válida"));
        }

        File dir = new File(path);
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                throw new InvalidDataException(String.format("El directorio \"%s\" no existe y no se pudo crear", path));
            }
        }
        if (!dir.isDirectory()) {
            throw new InvalidDataException(String.format("La ruta \"%s\" no hace referencia a un directorio.", path));
        }
        if (!dir.canRead()) {
            throw new InvalidDataException(String.format("No se tienen los permisos necesarios de lectura en el directorio \"%s\".",
                path));
        }
        if (!dir.canWrite()) {
            throw new InvalidDataException(String.format("No se tienen los permisos necesarios de escritura en el directorio \"%s\".", path));
        }
        return dir;
    }
}
