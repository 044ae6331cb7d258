// Stand-in of the cj.ultimate utilities: written from the neuron's calls.
package cj.ultimate.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

public class FileHelper {
	public static byte[] readFully(File f) throws IOException {
		return Files.readAllBytes(f.toPath());
	}

	/** Adds the jars of the folder and of its subfolders to files. */
	public static void scansJarFiles(File dir, List<File> files) {
		File[] list = dir.listFiles();
		if (list == null) {
			return;
		}
		for (File f : list) {
			if (f.isDirectory()) {
				scansJarFiles(f, files);
			} else if (f.getName().endsWith(".jar")) {
				files.add(f);
			}
		}
	}

	public static void deleteDir(File dir) {
		File[] list = dir.listFiles();
		if (list != null) {
			for (File f : list) {
				deleteDir(f);
			}
		}
		dir.delete();
	}

	public static void copy(File file, String folder) throws IOException {
		Files.copy(file.toPath(), new File(folder, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
