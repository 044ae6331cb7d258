/*
 * Holds the neuron's injected containers and its file-backed configuration under homeDir/conf.
 * load hands this neuron to each container in a fixed order, but it only resets the channel
 * container. setHomeDir must come before any configuration call, because every path is built from
 * homeDir; it also reads conf/global.ini into the global Properties, which flushGlobal writes
 * back. The get*Config methods create a missing conf file as empty and return its whole content,
 * and the save*Config methods overwrite the file whole.
 */
package cj.lns.chip.sns.neuron.core;

import cj.lns.chip.sns.neuron.IAppContainer;
import cj.lns.chip.sns.neuron.ICluster;
import cj.lns.chip.sns.neuron.IClusterContainer;
import cj.lns.chip.sns.neuron.IKeystore;
import cj.lns.chip.sns.neuron.IMountPlugContainer;
import cj.lns.chip.sns.neuron.INeuron;
import cj.lns.chip.sns.neuron.IRPChannelContainer;
import cj.lns.chip.sns.neuron.IServerContainer;
import cj.studio.ecm.IAssembly;
import cj.studio.ecm.annotation.CjService;
import cj.studio.ecm.annotation.CjServiceRef;
import cj.ultimate.util.FileHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Registered under the service name "neuron".
 */
@CjService(name = "neuron")
public class Neuron implements INeuron {
	@CjServiceRef
	IServerContainer serviceContainer;
	@CjServiceRef
	IClusterContainer clusterContainer;
	@CjServiceRef
	IRPChannelContainer rPChannelContainer;
	@CjServiceRef
	IKeystore keystore;
	private String homeDir;
	@CjServiceRef
	private IMountPlugContainer neuronPlugContainer;
	@CjServiceRef
	IAppContainer appContainer;
	/**
	 * null until setHomeDir loads it or flushGlobal creates an empty set.
	 */
	private Properties global;

	public void load() {
		keystore.reload(this);
		serviceContainer.load(this);
		neuronPlugContainer.load(this);
		clusterContainer.load(this);
		// The channel container is reset, not loaded, so its map of channels is replaced rather
		// than reread.
		rPChannelContainer.reset(this);
		appContainer.load(this);
	}

	@Override
	public IAppContainer getAppContainer() {
		return appContainer;
	}

	public void clearClusterConnects(ICluster c) {
		// Delegates to the app container, which unplugs the connections tied to cluster c.
		appContainer.unplugClusterConnects(c);
	}

	public void setMain(IAssembly main) {
		this.neuronPlugContainer.setMain(main);
	}

	/**
	 * Only the server, cluster and channel containers are closed here; the keystore, plugin
	 * container and app container are left as they are.
	 */
	@Override
	public void close() {
		serviceContainer.close();
		clusterContainer.close();
		rPChannelContainer.close();
	}

	@Override
	public IServerContainer getServerContainer() {
		return serviceContainer;
	}

	@Override
	public IClusterContainer getClusterContainer() {
		return clusterContainer;
	}

	@Override
	public IKeystore getReceptionKeystore() {
		return keystore;
	}

	@Override
	public IRPChannelContainer getrPChannelContainer() {
		return rPChannelContainer;
	}

	@Override
	public void flushGlobal() {
		// For example, homeDir "/opt/n" on a Unix system gives "/opt/n/conf/global.ini".
		File globalFile = new File(String.format("%s%sconf%sglobal.ini", homeDir, File.separator, File.separator));
		if (!globalFile.getParentFile().exists()) {
			globalFile.getParentFile().mkdirs();
		}
		if (!globalFile.exists()) {
			try {
				globalFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		FileOutputStream out = null;
		try {
			Properties p = global;
			// If global was never loaded, an empty properties file is written and that empty set
			// becomes global.
			if (p == null) {
				p = new Properties();
				global = p;
			}
			// FileOutputStream truncates the file; IO errors are printed rather than thrown,
			// unlike the JSON save methods.
			out = new FileOutputStream(globalFile);
			p.store(out, "global config");
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}

	@Override
	public void setHomeDir(String homeDir) {
		this.homeDir = homeDir;
		// The directory and file are created first, so the load below never meets a missing file.
		File globalFile = new File(String.format("%s%sconf%sglobal.ini", homeDir, File.separator, File.separator));
		if (!globalFile.getParentFile().exists()) {
			globalFile.getParentFile().mkdirs();
		}
		if (!globalFile.exists()) {
			try {
				globalFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		FileInputStream r = null;
		try {
			Properties p = new Properties();
			r = new FileInputStream(globalFile);
			p.load(r);
			// global is replaced only after a successful load; on an error the previous value
			// stays.
			this.global = p;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (r != null) {
				try {
					r.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public Properties getGlobal() {
		return global;
	}

	public String getHomeDir() {
		return homeDir;
	}

	@Override
	public void saveServerConfig(String json) {
		// The save methods do not create the conf directory; if it is missing, the stream fails
		// and the error is rethrown as a RuntimeException.
		String fn = String.format("%s%sconf%sservers.json", homeDir, File.separator, File.separator);

		FileOutputStream fs = null;
		try {
			fs = new FileOutputStream(fn);
			// getBytes and the readers' new String both use the platform default charset, so a
			// save and a read agree only on the same platform.
			fs.write(json.getBytes());
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			if (fs != null) {
				try {
					fs.close();
				} catch (IOException e) {
				}
			}
		}
	}

	@Override
	public String getServerConfig() {
		// A missing file is created empty, so the first call returns an empty string.
		String fn = String.format("%s%sconf%sservers.json", homeDir, File.separator, File.separator);
		File f = new File(fn);
		if (!f.getParentFile().exists()) {
			f.getParentFile().mkdirs();
		}
		if (!f.exists()) {
			try {
				f.createNewFile();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		try {
			byte[] b = FileHelper.readFully(f);
			return new String(b);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public String getClusterConfig() {
		// Same pattern as getServerConfig, but for clusters.json.
		String fn = String.format("%s%sconf%sclusters.json", homeDir, File.separator, File.separator);
		File f = new File(fn);
		if (!f.getParentFile().exists()) {
			f.getParentFile().mkdirs();
		}
		if (!f.exists()) {
			try {
				f.createNewFile();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		try {
			byte[] b = FileHelper.readFully(f);
			return new String(b);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void saveClusterConfig(String json) {
		String fn = String.format("%s%sconf%sclusters.json", homeDir, File.separator, File.separator);

		FileOutputStream fs = null;
		try {
			fs = new FileOutputStream(fn);
			fs.write(json.getBytes());
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			if (fs != null) {
				try {
					fs.close();
				} catch (IOException e) {
				}
			}
		}
	}

	@Override
	public String getAppConfig() {
		// Same pattern, but for apps.json.
		String fn = String.format("%s%sconf%sapps.json", homeDir, File.separator, File.separator);
		File f = new File(fn);
		if (!f.getParentFile().exists()) {
			f.getParentFile().mkdirs();
		}
		if (!f.exists()) {
			try {
				f.createNewFile();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		try {
			byte[] b = FileHelper.readFully(f);
			return new String(b);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public IMountPlugContainer getPlugContainer() {
		return neuronPlugContainer;
	}

	@Override
	public void saveAppConfig(String json) {
		String fn = String.format("%s%sconf%sapps.json", homeDir, File.separator, File.separator);

		FileOutputStream fs = null;
		try {
			fs = new FileOutputStream(fn);
			fs.write(json.getBytes());
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			if (fs != null) {
				try {
					fs.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
