/*
 * Prints the cluster container to the console for the command ls. With -am it lists the balancing
 * algorithms, with -name it shows one cluster, and otherwise it shows every cluster together with
 * their count. printCluster writes a cluster's settings and then calls printDestList twice, once
 * for valid and once for invalid destinations. printDestList prints each destination's fields and
 * its remaining properties. Every line is prefixed by the indent property, and deeper tab levels
 * mark nesting.
 */
package cj.lns.chip.sns.neuron.tools.ct.cmd;

import cj.lns.chip.sns.neuron.ICluster;
import cj.lns.chip.sns.neuron.IClusterContainer;
import cj.lns.chip.sns.neuron.core.Destination;
import cj.lns.chip.sns.neuron.tools.CmdLine;
import cj.lns.chip.sns.neuron.tools.Command;
import cj.lns.chip.sns.neuron.tools.ct.CtConsole;
import cj.studio.ecm.annotation.CjService;
import cj.studio.ecm.annotation.CjServiceInvertInjection;
import cj.studio.ecm.annotation.CjServiceRef;
import cj.ultimate.util.StringUtil;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

@CjService(name = "ctLsCommand")
public class CtLsCommand extends Command {
    @CjServiceInvertInjection
    @CjServiceRef(refByName = "ctConsole")
    CtConsole ctconsole;

    @Override
    public void doCommand(CmdLine cl) throws IOException {
        IClusterContainer container = ctconsole.getContainer();
        String indent = cl.propString("indent");
        CommandLine line = cl.line();
        // The algorithm header prints on every run, before the options are examined, so it heads
        // the -am listing and also comes before any cluster output.
        System.out.println(String.format("%s平衡算法------------------------", indent));
        // -am takes precedence over -name, because the method returns right after listing the
        // algorithms.
        if (line.hasOption("am")) {
            for (String am : container.enumAlgorithms()) {
                System.out.println(String.format("%s\t:%s", indent, am));
            }
            return;
        }
        System.out.println();
        // An unknown -name value prints a message and stops instead of falling back to the full
        // listing.
        if (line.hasOption("name")) {
            String cname = line.getOptionValue("name");
            if (!container.contains(cname)) {
                System.out.println(String.format("%s群簇不存在:%s", indent, cname));
                return;
            }
            ICluster c = container.getCluster(cname);
            printCluster(indent, c);
            return;

        }

        // Without -name the header shows the cluster count; for example, 3 clusters print the
        // count 3 followed by three cluster blocks.
        Collection<ICluster> clusters = container.getClustes();
        System.out.println(String.format("%s群簇------------------------%s", indent, clusters.size()));
        for (ICluster c : clusters) {
            printCluster(indent, c);
        }
    }

    /**
     * A null plugin or usage and an empty plugin expression print as '-', so every field line is
     * always present.
     */
    private void printCluster(String indent, ICluster c) {
        System.out.println(String.format("%s  群簇名:%s", indent, c.getName()));
        System.out.println(String.format("%s\t别名:%s", indent, c.getAlias()));
        System.out.println(String.format("%s\t平衡算法:%s", indent, c.getAlgorithm()));
        System.out.println(String.format("%s\t匹配模式:%s", indent, c.getMatch()));
        System.out.println(String.format("%s\t接受:%s", indent, c.getAccept()));
        System.out.println(String.format("%s\t信道类型:%s", indent, c.getChannelType()));
        System.out.println(String.format("%s\t信道插件:%s", indent, c.getPlugin()==null?"-":c.getPlugin()));
        String express=c.getPluginExpress();
        System.out.println(String.format("%s\t插件表达式:%s", indent, StringUtil.isEmpty(express)?"-":express));
        System.out.println(String.format("%s\t群簇用途:%s", indent, c.getUsage()==null?"-":c.getUsage()));
        // Valid destinations print before invalid ones, and only the invalid pass adds the failure
        // cause line.
        Collection<Destination> list = c.getValidDestinations();
        System.out.println(String.format("%s\t有效目标:(%s个)", indent, list.size()));
        printDestList(list, indent, false);

        Collection<Destination> list2 = c.getInvalidDestinations();
        System.out.println(String.format("%s\t无效目标:(%s个)", indent, list2.size()));
        printDestList(list2, indent, true);

        System.out.println();
        System.out.println(String.format("%s\t------------------------", indent));
    }

    /**
     * isInvalid decides whether the cause line is printed. An empty list prints nothing here,
     * leaving only the count line written by printCluster.
     */
    private void printDestList(Collection<Destination> list, String indent, boolean isInvalid) {
        for (Destination d : list) {
            String host=d.getInetHost();
            System.out.println(String.format("%s\t    名称:%s", indent, d.getName()));
            System.out.println(String.format("%s\t\t地址:%s", indent,host) );
            System.out.println(String.format("%s\t\t端口:%s", indent, d.getPort()));
            System.out.println(String.format("%s\t\t协议:%s", indent, d.getProtocol()));
            System.out.println(String.format("%s\t\t实例:%s", indent, d.isUseShared()?"共享":"非共享"));
            if (isInvalid) {
                System.out.println(String.format("%s\t\t失效原因:%s", indent, d.getCause()));
            }
            System.out.println(String.format("%s\t\t属性:", indent));
            // The keys port, inetHost, clientName, protocol and status are left out of the
            // property list; address, port and protocol already print on their own lines above.
            Set<Map.Entry<String, String>> set = d.getProps().entrySet();
            for (Map.Entry<String, String> en : set) {
                String p = en.getKey();
                if ("port".equals(p)) {
                    continue;
                }if ("inetHost".equals(p)) {
                    continue;
                }if ("clientName".equals(p)) {
                    continue;
                }if ("protocol".equals(p)) {
                    continue;
                }
                if ("status".equals(p)) {
                    continue;
                }
                System.out.println(String.format("%s\t\t\t%s:%s", indent, p, en.getValue()));
            }
            System.out.println();
        }
    }


    @Override
    public String cmdDesc() {
        return "查看群簇。如果是 ls -am 则查看平衡算法";
    }

    @Override
    public String cmd() {
        return "ls";
    }

    /**
     * -am takes no value, while -name needs the cluster name after it.
     */
    @Override
    public Options options() {
        Options options = new Options();
        Option am = new Option("am", "algorithm", false,
                "列出平稀算法。");
        options.addOption(am);
        Option name = new Option("name", "name", true,
                "列出指定群簇。");
        options.addOption(name);
        return options;
    }


}
