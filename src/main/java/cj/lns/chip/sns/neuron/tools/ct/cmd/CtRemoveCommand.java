/*
 * Removes a whole cluster through the console command remove. doCommand takes the first positional
 * argument, trimmed, as the cluster name and passes it to the container's remove method; when no
 * name is given it prints an indented message instead. Unlike the destination commands, it does
 * not first check that the cluster exists, and options() declares no switches.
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
import org.apache.commons.cli.Options;

@CjService(name = "ctRemoveCommand")
public class CtRemoveCommand extends Command {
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
            System.out.println(indent + "需要指定群簇名");
            return;
        }
        String name = args.get(0).trim();
        // Any positional arguments after the first are ignored.
        container.remove(name);

    }


    @Override
    public String cmdDesc() {
        return "移除群簇,将杀该群簇的所有工作信道。remove name ";
    }

    @Override
    public String cmd() {
        return "remove";
    }

    @Override
    public Options options() {
        Options options = new Options();
        return options;
    }


}
