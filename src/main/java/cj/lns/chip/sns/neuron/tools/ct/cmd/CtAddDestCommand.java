/*
 * Adds a remote destination to a named cluster through the console command ad. doCommand first
 * checks the positional name and the -in, -h and -t options, and rejects a name already held in
 * the container. It then checks the host format, merges the -P and -T properties, builds a
 * Destination and hands it to the container. Each failed check prints a message prefixed by the
 * indent property and returns, so only the final addDestination call changes the container.
 * options() declares the switches that doCommand reads, and cmd() returns the command word ad.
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

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;

@CjService(name = "ctAddDestCommand")
public class CtAddDestCommand extends Command {
    /**
     * Refers by name to the ctConsole service; doCommand takes the cluster container from it on
     * every run.
     */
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
        // Only the first positional argument is used, trimmed, as the destination name; any
        // further ones are ignored.
        String name = args.get(0).trim();
        // The three required options are checked in the order -in, -h, -t, so only the first
        // missing one is reported.
        if (!line.hasOption("in")) {
            System.out.println(indent + "缺少 -in");
            return;
        }if (!line.hasOption("h")) {
            System.out.println(indent + "缺少 -h");
            return;
        }if (!line.hasOption("t")) {
            System.out.println(indent + "缺少 -t");
            return;
        }
        String cluster = line.getOptionValue("in");
        // A destination name already valid in another cluster is rejected here, and in the named
        // cluster below; a cluster of that name is no clash.
        if (container.getClustes().stream()
                .anyMatch(c -> !c.getName().equals(cluster) && c.containsDestination(name))) {
            System.out.println(indent + "已包含远程目标：" + name);
            return;
        }
        // This check runs after the cross-cluster clash test, so a name already held elsewhere is
        // reported even when the target cluster is missing.
        if (!container.contains(cluster)) {
            System.out.println(indent + "指定的群簇不存在：" + cluster);
            return;
        }
        ICluster c = container.getCluster(cluster);
        if (c.containsDestination(name)) {
            System.out.println(String.format("%s在群组：%s 中已包含远程目标：%s", indent, cluster, name));
            return;
        }
        Destination d = new Destination();
        String host = line.getOptionValue("h");
        // A port must follow the colon; the one in http:// or https:// does not count.
        if (!host.replaceFirst("^https?://", "").matches("[^:]*:.+")) {
            System.out.println(indent + "-h 参数值格式错误，用法：ip:port");
            return;
        }
        String protocol = line.getOptionValue("t");
        // -share takes no value; its presence alone turns on shared instances for the new
        // destination.
        if (line.hasOption("share")) {
            d.setUseShared(true);
        }
        // The -P and -T pairs land in one map, and -T is read second, so a key given in both keeps
        // its -T value. A key named port in either aborts the whole command before anything is
        // added.
        Map<String, String> props = new HashMap<String, String>();
        if (line.hasOption("P")) {
            Properties list = line.getOptionProperties("P");
            for (Object k : list.keySet()) {
                if ("port".equals(k)) {
                    System.out.println("端口不能更新，因此本次更新无效");
                    return;
                }
                props.put((String) k, list.getProperty((String) k));
            }
        }
        if (line.hasOption("T")) {
            Properties list = line.getOptionProperties("T");
            for (Object k : list.keySet()) {
                if ("port".equals(k)) {
                    System.out.println("端口不能更新，因此本次更新无效");
                    return;
                }
                props.put((String) k, list.getProperty((String) k));
            }
        }
        if ("rio-http".equals(protocol) || "http".equals(protocol)) {
            if (!(host.startsWith("http://") || host.startsWith("https://"))) {
                System.out.println(String.format("%shttp host缺少http://或https://", indent));
                return;
            }
            String httpProt = host.substring(0, host.indexOf("://"));
            host = host.substring(httpProt.length() + 3, host.length());
            String[] arr = host.split(":");
            d.setName(name);
            String url=String.format("%s://%s",httpProt,arr[0]);
            d.setInetHost(url);
            d.setPort(arr[1]);
            d.setProtocol(protocol);
            d.setProps(props);
        } else {
            String[] arr = host.split(":");
            d.setName(name);
            d.setInetHost(arr[0]);
            d.setPort(arr[1]);
            d.setProtocol(protocol);
            d.setProps(props);
        }
        // This is the only call that changes the container; every earlier branch returns before
        // reaching it.
        container.addDestination(cluster, d);

    }

    @Override
    public String cmdDesc() {
        return "添加远程目标。ad name -in cluster -h ip:port -t 协议";
    }

    @Override
    public String cmd() {
        return "ad";
    }

    @Override
    public Options options() {
        Options options = new Options();

        Option in = new Option("in", "in", true,
                "添加到指定的群簇。");
        options.addOption(in);

        Option h = new Option("h", "host", true,
                "主机：地址冒号端口，地址可以省略。");
        options.addOption(h);
        Option t = new Option("t", "protocol", true,
                "协议：rio-udt|rio-tcp|rio-http|n-switch|local 在本地net中，推荐使用n-switch替代local");
        options.addOption(t);
        Option shared = new Option("share", "share", false,
                "是否启用在多个信道中共享该目标的实例，默认为不共享。设置共享可以节省网络资源。");
        options.addOption(shared);

        // OptionBuilder keeps static state, so each with* call must come right before its create.
        // hasArgs(2) with the default '=' separator turns -TworkThreadCount=1 into the key
        // workThreadCount with the value 1, which getOptionProperties reads back.
        OptionBuilder.withArgName("poolPropName=value");
        OptionBuilder.hasArgs(2);
        OptionBuilder.withValueSeparator();
        OptionBuilder.withDescription("设置客户端连接池属性， \r\n" +
                "-T\r\n" + "-TworkThreadCount=1 客户端工作线程池大小，等同连接数，默认为1，该连接数在客户端建立连接时一次性创建");
        Option thread = OptionBuilder.create("T");
        options.addOption(thread);

        OptionBuilder.withArgName("property=value");
        OptionBuilder.hasArgs(2);
        OptionBuilder.withValueSeparator();
        OptionBuilder.withDescription("设置服务器相关属性,格式为：-Pproperty=value");
        Option p = OptionBuilder.create("P");
        options.addOption(p);
        return options;
    }


}
