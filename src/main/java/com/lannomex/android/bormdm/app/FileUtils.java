/*
 * Bundles the files of one folder into a zip archive, reads streams and HTTP response bodies into
 * strings, and deletes or appends to files. zipFiles lists the folder through the filter, then for
 * each file addFileToZip loads the whole file through readFileBytes and writes it as one zip
 * entry, while the caller's list records every file handled until its size reaches max. Most
 * failures are logged through AppLogger instead of being thrown; appendToFile is the exception and
 * passes IOException to its caller.
 */
package com.lannomex.android.bormdm.app;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import retrofit.mime.TypedInput;

public class FileUtils {

  private void addFileToZip(final ZipOutputStream zos, final File f) throws IOException {
    // A file that no longer exists is skipped with no entry, but zipFiles still records it in its
    // list.
    if (!f.exists()) return;

    byte[] fileBytes = readFileBytes(f);
    ZipEntry entry = new ZipEntry(f.getName());
    zos.putNextEntry(entry);
    zos.write(fileBytes);
    zos.closeEntry();
  }

  private byte[] readFileBytes(final File f) throws IOException {
    // Caps a file at 100,000,000 bytes so its length fits the int-sized array below; a larger file
    // throws, which ends the whole zipFiles loop.
    if (f.length() > 100000000L) {
      throw new IOException();
    }

    byte[] result = new byte[(int) f.length()];
    FileInputStream fis = null;
    try {
      fis = new FileInputStream(f);

      // A single read fills the buffer; -1 means no byte could be read at all.
      if (fis.read(result) == -1) {
        throw new IOException("EOF reached while trying to read the whole file");
      }
    } finally {
      try {
        if (fis != null) {
          fis.close();
        }
      } catch (IOException e) {
        AppLogger.debug("IOUtil", "IOException when closing the file in readFileAsByteArr");
      }
    }
    return result;
  }

  public void zipFiles(final List<File> filesAdded, final File folder, final FilenameFilter filter, final File outputFile, final int max) {
    if (!folder.isDirectory()) {
      AppLogger.warn("IOUtil", folder.getName() + " is not a directory");
      return;
    }

    File[] fileList = folder.listFiles(filter);

    try {
      final BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(outputFile));
      final ZipOutputStream zos = new ZipOutputStream(bos);

      try {
        // The stop test counts the whole list, including entries the caller put there beforehand;
        // with an empty list and max 3, the loop stops right after the third file.
        for (File f : fileList) {
          addFileToZip(zos, f);
          filesAdded.add(f);
          if (filesAdded.size() == max) break;
        }
      } catch (IOException e) {
        AppLogger.error("IOUtil", "IOException at addFilesToZip", e);
      } finally {
        // Closing the stream finishes the archive; it happens only when at least one file was
        // recorded.
        if (!filesAdded.isEmpty()) {
          try {
            zos.close();
          } catch (IOException e) {
            AppLogger.error("IOUtil", "addFilesToZip: ", e);
          }
        }
      }
    } catch (IOException e) {
      AppLogger.error("IOUtil", "IOException at addFilesToZip", e);
    }
  }

  public String readStream(final InputStream in) {
    // The "\\A" delimiter matches only at input start, so the next token is the entire stream; an
    // empty stream yields "".
    Scanner s = new Scanner(in).useDelimiter("\\A");
    return s.hasNext() ? s.next() : "";
  }

  /**
   * A null body gives the literal text "null"; lines are joined with their line breaks dropped,
   * and a read error returns whatever was gathered before it.
   */
  public String readResponseBody(TypedInput body) {
    if (body == null) {
      return "null";
    }
    StringBuilder sb = new StringBuilder();
    try {
      BufferedReader reader = new BufferedReader(new InputStreamReader(body.in()));
      String line;
      while ((line = reader.readLine()) != null) {
        sb.append(line);
      }
    } catch (IOException e) {
      AppLogger.info("IOUtil", "Cannot read response body");
    }
    return sb.toString();
  }

  public void deleteFile(final File f) {
    if (f != null) {
      if (!f.delete()) {
        AppLogger.warn("IOUtil", "Cannot delete file: " + f.getAbsolutePath());
      }
    } else {
      AppLogger.warn("IOUtil", "file is null");
    }
  }

  /**
   * Children are deleted first because a directory must be empty before delete succeeds.
   */
  public void deleteRecursively(final File fileOrDirectory) {
    if (fileOrDirectory == null) {
      AppLogger.info("IOUtil", "fileOrDirectory is null");
      return;
    }
    if (fileOrDirectory.isDirectory()) {
      File[] files = fileOrDirectory.listFiles();
      for (File child : files) {
        deleteRecursively(child);
      }
    }
    if (!fileOrDirectory.delete()) {
      AppLogger.info("IOUtil", "Cannot delete " + fileOrDirectory.getAbsolutePath());
    }
  }

  /**
   * Appends the specified text and a line break to the end of a file
   * @param file File to be appended to
   * @param text String to be appended
   * @throws IOException if the file cannot be written
   */
  public void appendToFile(final File file, final String text) throws IOException {
    // The true argument opens the file in append mode, creating it if absent.
    FileWriter writer = new FileWriter(file, true);
    writer.append(text).append('\n');
    writer.flush();
    writer.close();
  }

  public void deletePath(final String filePath) {
    File f = new File(filePath);
    deleteFile(f);
  }

}
