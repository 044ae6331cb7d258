// Stand-in of the ECM runtime: written from the neuron's calls (see ../shared/STANDIN.md).
package cj.studio.ecm;

import cj.studio.ecm.annotation.CjService;
import cj.studio.ecm.annotation.CjServiceInvertInjection;
import cj.studio.ecm.annotation.CjServiceRef;
import cj.studio.ecm.annotation.CjServiceSite;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;

/**
 * An assembly is a jar, or a classes folder, with its own class loader. start creates its
 * @CjService classes once and injects their fields.
 */
public class Assembly implements IAssembly, IWorkbin, IServiceSite {
	private final File file;
	private AssemblyLoader loader;
	private Assembly main;
	private AssemblyState state = AssemblyState.loaded;
	private final Map<String, Object> services = new LinkedHashMap<>();
	private final Map<String, Class<?>> exoterics = new HashMap<>();
	private File jssRoot;

	private Assembly(File file) {
		this.file = file;
	}

	public static IAssembly loadAssembly(String path) {
		File f = new File(path);
		if (!f.exists()) {
			throw new EcmException("程序集不存在：" + path);
		}
		return new Assembly(f);
	}

	/** The folder whose <folder>/<name>.jss.js scripts getService("$.cj.jss.<folder>.<name>") evaluates. */
	public void setJssRoot(File jssRoot) {
		this.jssRoot = jssRoot;
	}

	@Override
	public void dependency(Assembly main) {
		this.main = main;
	}

	@Override
	public void start() {
		try {
			loader = new AssemblyLoader(new URL[] { file.toURI().toURL() });
			for (String name : classNames()) {
				Class<?> c;
				try {
					c = Class.forName(name, false, loader);
				} catch (Throwable e) {
					continue;
				}
				CjService cs = c.getAnnotation(CjService.class);
				if (cs == null) {
					continue;
				}
				services.put(cs.name(), c.getDeclaredConstructor().newInstance());
				if (cs.isExoteric()) {
					exoterics.put(cs.name(), c);
				}
			}
			for (Map.Entry<String, Object> en : services.entrySet()) {
				inject(en.getKey(), en.getValue());
			}
		} catch (IOException | ReflectiveOperationException e) {
			throw new EcmException(e);
		}
		state = AssemblyState.actived;
	}

	private void inject(String name, Object service) throws IllegalAccessException {
		for (Class<?> c = service.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (f.isAnnotationPresent(CjServiceSite.class)) {
					f.setAccessible(true);
					f.set(service, this);
				}
				CjServiceRef ref = f.getAnnotation(CjServiceRef.class);
				if (ref == null) {
					continue;
				}
				Object value = services.get(ref.refByName().isEmpty() ? f.getName() : ref.refByName());
				f.setAccessible(true);
				f.set(service, value);
				if (f.isAnnotationPresent(CjServiceInvertInjection.class) && value instanceof IServiceSetter) {
					((IServiceSetter) value).setService(name, service);
				}
			}
		}
	}

	private List<String> classNames() throws IOException {
		List<String> names = new ArrayList<>();
		if (file.isDirectory()) {
			Path root = file.toPath();
			try (Stream<Path> paths = Files.walk(root)) {
				paths.map(p -> root.relativize(p).toString().replace(File.separatorChar, '/')).forEach(p -> addClassName(names, p));
			}
		} else {
			try (JarFile jar = new JarFile(file)) {
				Enumeration<JarEntry> en = jar.entries();
				while (en.hasMoreElements()) {
					addClassName(names, en.nextElement().getName());
				}
			}
		}
		return names;
	}

	private static void addClassName(List<String> names, String path) {
		if (path.endsWith(".class") && !path.contains("-")) {
			names.add(path.substring(0, path.length() - ".class".length()).replace('/', '.'));
		}
	}

	@Override
	public void unload() {
		services.clear();
		exoterics.clear();
		if (loader != null) {
			try {
				loader.close();
			} catch (IOException e) {
			}
		}
		state = AssemblyState.unloaded;
	}

	@Override
	public String home() {
		return file.getAbsoluteFile().getParent();
	}

	@Override
	public AssemblyState state() {
		return state;
	}

	@Override
	public IWorkbin workbin() {
		return this;
	}

	@Override
	public Object getService(String name) {
		String jss = "$.cj.jss.";
		if (!name.startsWith(jss)) {
			return services.get(name);
		}
		String path = name.substring(jss.length());
		int dot = path.indexOf('.');
		File script = new File(jssRoot, path.substring(0, dot) + File.separator + path.substring(dot + 1) + ".jss.js");
		if (!script.exists()) {
			return null;
		}
		try (FileReader reader = new FileReader(script)) {
			return new NashornScriptEngineFactory().getScriptEngine().eval(reader);
		} catch (Exception e) {
			throw new EcmException(e);
		}
	}

	@Override
	public Object part(String name) {
		return services.get(name);
	}

	@Override
	public <T> ServiceCollection<T> part(Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Object o : services.values()) {
			if (type.isInstance(o)) {
				found.add(type.cast(o));
			}
		}
		return new ServiceCollection<>(found);
	}

	@Override
	public List<Class<?>> exotericalType(String name) {
		List<Class<?>> types = new ArrayList<>();
		if (exoterics.containsKey(name)) {
			types.add(exoterics.get(name));
		}
		return types;
	}

	@Override
	public IChipInfo chipInfo() {
		Properties p = new Properties();
		try {
			if (file.isDirectory()) {
				try (InputStream in = new FileInputStream(new File(file, "META-INF/chip.properties"))) {
					p.load(in);
				}
			} else {
				// Read through a JarFile of its own, closed after: a jar: URL would keep the first
				// build's JarFile cached, so a replaced jar would show the old chip info.
				try (JarFile jar = new JarFile(file)) {
					JarEntry entry = jar.getJarEntry("META-INF/chip.properties");
					if (entry != null) {
						try (InputStream in = jar.getInputStream(entry)) {
							p.load(in);
						}
					}
				}
			}
		} catch (IOException e) {
			// no chip.properties: the name falls back to the jar's base name
		}
		String base = file.getName().replaceAll("\\.jar$", "");
		return new IChipInfo() {
			public String getId() {
				return p.getProperty("cj.chip.guid");
			}

			public String getName() {
				return p.getProperty("cj.chip.name", base);
			}

			public String getVersion() {
				return p.getProperty("cj.chip.version");
			}

			public String getCompany() {
				return p.getProperty("cj.chip.company");
			}

			public String getProduct() {
				return p.getProperty("cj.chip.product");
			}

			public String getDescription() {
				return p.getProperty("cj.chip.description");
			}
		};
	}

	/** Parent first, then the assembly's own classes, then those of the main assembly it depends on. */
	class AssemblyLoader extends URLClassLoader {
		AssemblyLoader(URL[] urls) throws MalformedURLException {
			super(urls, Assembly.class.getClassLoader());
		}

		@Override
		protected Class<?> findClass(String name) throws ClassNotFoundException {
			try {
				return super.findClass(name);
			} catch (ClassNotFoundException e) {
				if (main == null || main.loader == null) {
					throw e;
				}
				return main.loader.loadClass(name);
			}
		}
	}
}
