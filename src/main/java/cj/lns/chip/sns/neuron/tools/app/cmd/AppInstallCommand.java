/*
 * Implements the console command "install". It copies the jar given by -f into a subdirectory of
 * the container's plugin directory, named after the jar without its ".jar" suffix. It then asks
 * the container to load the copied assembly. Missing options, a missing path, or a non-jar name
 * abort the command with an EcmException whose message carries the current indent.
 */
package cj.lns.chip.sns.neuron.tools.app.cmd;

import cj.lns.chip.sns.neuron.IAppContainer;
import cj.lns.chip.sns.neuron.tools.CmdLine;
import cj.lns.chip.sns.neuron.tools.Command;
import cj.lns.chip.sns.neuron.tools.app.AppConsole;
import cj.studio.ecm.EcmException;
import cj.studio.ecm.annotation.CjService;
import cj.studio.ecm.annotation.CjServiceInvertInjection;
import cj.studio.ecm.annotation.CjServiceRef;
import cj.ultimate.util.FileHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

@CjService(name = "appInstallCommand")
public class AppInstallCommand extends Command {
	@CjServiceInvertInjection
	@CjServiceRef(refByName = "appConsole")
	AppConsole appconsole;

	@Override
	public void doCommand(CmdLine cl) throws IOException {
		IAppContainer container = appconsole.getContainer();
		String indent = cl.propString("indent");
		CommandLine line = cl.line();
		// Unlike the other app commands, errors here are thrown rather than printed, which leaves
		// handling to the caller of doCommand.
		if (!line.hasOption("f")) {
			throw new EcmException(indent + "缺少参数：f");
		}
		File apphome = container.getPluginDir();
		File af = new File(line.getOptionValue("f"));
		if (!af.exists()) {
			throw new EcmException(indent + "路径不存在：" + af.getAbsolutePath());
		}
		String name = af.getName();
		// The check accepts any name containing ".jar", not only names ending in it.
		if (!name.contains(".jar")) {
			throw new EcmException(indent + "不是jar文件：" + af.getAbsolutePath());
		}
		// The name is cut at the last ".jar". For example, "demo.jar" gives "demo", so the target
		// becomes <pluginDir>/demo.
		name = name.substring(0, name.lastIndexOf(".jar"));
		String appdir = apphome.getAbsolutePath() + File.separator + name;
		File appdirFile = new File(appdir);
		// mkdirs also creates any missing parent directories. An existing directory is reused, so
		// installing the same jar again writes into the same folder.
		if (!appdirFile.exists())
			appdirFile.mkdirs();
		FileHelper.copy(af, appdir);
		// This path points to the copied jar inside the app directory, not to the source file, so
		// the container loads the installed copy.
		File f = new File(String.format("%s%s%s", appdir, File.separator, af.getName()));
		// An empty list is passed for the container to fill; its contents are not read afterwards.
		List<String> havedApps = new ArrayList<String>();
		container.loadAssembly(f, havedApps);
	}

	@Override
	public String cmdDesc() {
		return "安装程序集到神经元的apps目录并运行，如果先前未安装过需要插入端子，例：install -f path";
	}

	@Override
	public String cmd() {
		return "install";
	}

	@Override
	public Options options() {

		Options options = new Options();

		Option f = new Option("f", "assemblyFile", true, "程序文件。");
		options.addOption(f);

		return options;
	}

}
