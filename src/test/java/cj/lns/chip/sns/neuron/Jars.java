package cj.lns.chip.sns.neuron;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

/**
 * Builds the app and plugin jars the tests load, from the small sources below, compiled against
 * the test's class path and jarred with their META-INF/chip.properties.
 */
public class Jars {
	/**
	 * An app: the graph service cj.neuron.app with the input pin in and the output pin out. It
	 * writes "NAME got URL;" into the circuit and sends the frames whose url ends in /out on through
	 * out.
	 */
	public static final String APP = """
			package NAME;

			import cj.studio.ecm.annotation.CjService;
			import cj.studio.ecm.graph.*;

			@CjService(name = "cj.neuron.app")
			public class App implements IGraph {
				Pin in, out;

				public boolean isInit() { return in != null; }
				public void initGraph() {
					out = new Pin("out");
					in = new Pin("in", (f, c, p) -> {
						if ("NET/1.1".equals(f.protocol())) return;
						String by = f.containsHead("catch-default-app") ? " as default" : "";
						c.content().writeBytes(("NAME got " + f.url() + by + ";").getBytes());
						if (f.url().endsWith("/out")) out.flow(f, c);
					});
				}
				public String[] enumInputPin() { return new String[] { "in" }; }
				public String[] enumOutputPin() { return new String[] { "out" }; }
				public IPin in(String name) { return "in".equals(name) ? in : null; }
				public IPin out(String name) { return "out".equals(name) ? out : null; }
				public boolean containsInput(String name) { return "in".equals(name); }
				public String acceptProtocol() { return "HTTP/1.1"; }
				public Object creator() { return null; }
			}
			""";

	/**
	 * A plugin: the exoteric service cj.neuron.plugin named echo. Its broadcast takes the frames of
	 * its cluster's channels: it writes "echo in CLUSTER;" and answers /echo/back on the channel's
	 * way back.
	 */
	public static final String PLUGIN = """
			package NAME;

			import cj.lns.chip.sns.neuron.*;
			import cj.lns.chip.sns.neuron.core.channel.IDynamicDestnationBuilder;
			import cj.studio.ecm.annotation.CjService;
			import cj.studio.ecm.frame.*;
			import cj.studio.ecm.graph.*;

			@CjService(name = "cj.neuron.plugin", isExoteric = true)
			public class Echo implements IChannelMountPlugin {
				public String getName() { return "NAME"; }
				public void printUsage(StringBuffer sb) { sb.append("NAME answers the frames of its clusters"); }
				public void broadcast(Frame frame, Circuit circuit, Object netName, IDynamicDestnationBuilder ch) throws CircuitException {
					circuit.content().writeBytes(("NAME in " + ch.getClusterName() + ";").getBytes());
					IPin back = ((IRPChannel) ch).getDeviceOut();
					if (back != null) back.flow(new Frame("reply /NAME/back http/1.1"), circuit);
				}
				public ISink newDownstreamSink() { return null; }
				public ISink newUpstreamSink() { return null; }
				public void supportsChannel(IRPChannel c) { }
				public boolean acceptExpressInput(String express, StringBuffer error) { return false; }
				public void putExpress(String name, String express) { }
				public void removeExpress(String name) { }
				public void dispose() { }
			}
			""";

	/**
	 * Writes dir/name.jar from the source (NAME replaced by name), with the chip properties
	 * cj.chip.name = name and the given version.
	 */
	public static File jar(File dir, String name, String version, String source) throws IOException {
		Path work = Files.createTempDirectory("jar-" + name);
		Matcher type = Pattern.compile("public class (\\w+)").matcher(source);
		type.find();
		Path java = work.resolve(type.group(1) + ".java");
		Files.writeString(java, source.replace("NAME", name));
		Path classes = Files.createDirectories(work.resolve("classes"));
		int rc = ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.toString(), "-cp",
				System.getProperty("java.class.path"), java.toString());
		if (rc != 0) {
			throw new IOException("cannot compile " + name);
		}
		dir.mkdirs();
		File jar = new File(dir, name + ".jar");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar)); Stream<Path> walk = Files.walk(classes)) {
			out.putNextEntry(new JarEntry("META-INF/chip.properties"));
			out.write(String.format("cj.chip.name=%s\ncj.chip.guid=%s-guid\ncj.chip.version=%s\ncj.chip.company=tests\n"
					+ "cj.chip.product=%s\ncj.chip.description=%s of the tests\n", name, name, version, name, name).getBytes());
			List<Path> files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
			for (Path f : files) {
				out.putNextEntry(new JarEntry(classes.relativize(f).toString().replace(File.separatorChar, '/')));
				out.write(Files.readAllBytes(f));
			}
		}
		return jar;
	}
}
