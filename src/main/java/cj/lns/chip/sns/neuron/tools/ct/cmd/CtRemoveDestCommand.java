/*
 * Removes a destination from a named cluster through the console command rd. doCommand reads the
 * destination name from the first positional argument and the cluster from -in. If either is
 * missing or the cluster is absent, it prints an indented message and returns; otherwise it calls
 * removeDestination on the container from the ctConsole service. The destination name itself is
 * not checked here before the call.
 */
package cj.lns.chip.sns.neuron.tools.ct.cmd;

import cj.lns.chip.sns.neuron.IClusterContainer;
import cj.lns.chip.sns.neuron.tools.CmdLine;
import cj.lns.chip.sns.neuron.tools.Command;
import cj.lns.chip.sns.neuron.tools.ct.CtConsole;
import cj.studio.ecm.annotation.CjService;
import cj.studio.ecm.annotation.CjServiceInvertInjection;
import cj.studio.ecm.annotation.CjServiceRef;

import java.io.IOException;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

@CjService(name = "ctRemoveDestCommand")
public class CtRemoveDestCommand extends Command {
    @CjServiceInvertInjection
    @CjServiceRef(refByName = "ctConsole")
    CtConsole ctconsole;

    @Override
    public void doCommand(CmdLine cl) throws IOException {
        IClusterContainer container = ctconsole.getContainer();
        String indent = cl.propString("indent");
        CommandLine line = cl.line();

        List<String> args = line.getArgList();
        if (args.isEmpty()) {
            System.out.println(indent + "需要指定远程目标名");
            return;
        }
        String name = args.get(0).trim();
        if (!line.hasOption("in")) {
            System.out.println(String.format("%s缺少参数：-in", indent));
            return;
        }
        // -in is declared as taking a value, so getOptionValue returns the cluster name that
        // follows the switch.
        String cluster = line.getOptionValue("in");
        if (!container.contains(cluster)) {
            System.out.println(String.format("%s不存在群簇：%s", indent, cluster));
            return;
        }
        // This is reached only once the name is present and the cluster exists; nothing changes on
        // any earlier return.
        container.removeDestination(cluster, name);
    }


    @Override
    public String cmdDesc() {
        return "移除远程目标 remove destName -in cluster";
    }

    @Override
    public String cmd() {
        return "rd";
    }

    @Override
    public Options options() {
        Options options = new Options();
        Option in = new Option("in", "in", true, "所在群簇。");
        options.addOption(in);

        return options;
    }


}
