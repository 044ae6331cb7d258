/*
 * Parses the basic selector text into rules, one per line with lines split on CRLF. Each line is a
 * command "match clusterName options" parsed with Commons CLI GnuParser. The options are -u url
 * regex, -t protocol regex, -ip source address, and -H, -P, -C and -A name=value pairs for frame
 * headers, frame parameters, circuit headers and circuit attributes. Blank lines are skipped. A
 * line that fails throws EcmException and stops the parse. printHelp renders the same option set
 * as a usage table.
 */
package cj.lns.chip.sns.neuron.core.selector;

import cj.lns.chip.sns.neuron.ISelectorExpress;
import cj.studio.ecm.EcmException;
import cj.ultimate.util.StringUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class BasicSelectorExpress implements ISelectorExpress {
	/**
	 * Rules in text order; the selector stops at the first match, so earlier lines take priority.
	 */
	protected List<ISelectorExpress> list;

	@Override
	public void parse(String expressStr) {
		list = new ArrayList<>();
		// Only "\r\n" separates rules; text using bare "\n" stays one line and is parsed as a
		// single command.
		String[] arr = expressStr.split("\r\n");
		for (String exp : arr) {
			if (StringUtil.isEmpty(exp)) {
				continue;
			}
			InnerBasicSelectorExpress e = new InnerBasicSelectorExpress();
			e.parse(exp);
			list.add(e);
		}
	}

	public List<ISelectorExpress> getList() {
		return list;
	}

	/**
	 * A new Options set is built on each call. OptionBuilder keeps static state between its calls,
	 * so each withArgName through create sequence must finish before the next one starts.
	 */
	protected Options getOptions() {
		Options options = new Options();
		
		Option url = new Option("u", "url", true, "地址规则");
		options.addOption(url);
		
		Option t = new Option("t", "protocol", true, "侦协议，使用正则表达式匹配，如果包含.号，则必须转义（.号的转义要用单斜扛）");
		options.addOption(t);
		
		Option ip = new Option("ip", "ip", true, "侦的来源ip,即：circuit.attribute('remote-address')");
		options.addOption(ip);

		OptionBuilder.withArgName("headName=value");
		// Two values with the default '=' separator make "-Hk=v" yield the pair k and v, which
		// getOptionProperties returns as a Properties entry.
		OptionBuilder.hasArgs(2);
		OptionBuilder.withValueSeparator();
		OptionBuilder.withDescription("设置侦的头，格式： \r\n-Hheadname=value");
		Option h = OptionBuilder.create("H");
		options.addOption(h);

		OptionBuilder.withArgName("paramName=value");
		OptionBuilder.hasArgs(2);
		OptionBuilder.withValueSeparator();
		OptionBuilder.withDescription("设置侦的参数,格式为：-Pparamname=value");
		Option p = OptionBuilder.create("P");
		options.addOption(p);

		OptionBuilder.withArgName("headName=value");
		OptionBuilder.hasArgs(2);
		OptionBuilder.withValueSeparator();
		OptionBuilder.withDescription("设置回路的头,格式为：-CheadName=value");
		Option ch = OptionBuilder.create("C");
		options.addOption(ch);

		OptionBuilder.withArgName("attributeName=value");
		OptionBuilder.hasArgs(2);
		OptionBuilder.withValueSeparator();
		OptionBuilder.withDescription("设置回路的属性,格式为：-AattributeName=value");
		Option ca = OptionBuilder.create("A");
		options.addOption(ca);
		return options;
	}
	
	@Override
	public void printHelp(StringBuffer sb) {
		HelpFormatter formatter = new HelpFormatter();
		StringWriter out = new StringWriter();
		PrintWriter pw = new PrintWriter(out);
        // Writes the usage through a PrintWriter over a StringWriter at the formatter's default
        // width and padding, with "match" as the command syntax.
        formatter.printHelp( pw, formatter.getWidth(), "match", "基础匹配法，用法：match 群簇名 参数 说明：至少有一个参数", getOptions(), formatter.getLeftPadding(), formatter.getDescPadding(), "----------------" );
		pw.flush();
		sb.append(out.toString());
	}

	/**
	 * An inner class, so its printHelp and parse can use the outer instance's printHelp and
	 * getOptions.
	 */
	public class InnerBasicSelectorExpress implements ISelectorExpress {
		/**
		 * The cluster name handed to the container when this rule matches.
		 */
		private String hitsObjectName;
		private Pattern url;
		private Pattern protocol;
		private String ip;
		private Properties fhprops;// 侦头集合
		private Properties fpprops;// 侦参数集合

		private Properties chprops;// 回路头集合
		private Properties caprops;// 回路属性集合

		@Override
		public void parse(String express) {
			GnuParser parser = new GnuParser();
			// Tokens are split on single spaces, so a regex or value cannot contain a space.
			String[] args = express.split(" ");
			try {
				CommandLine line = parser.parse(getOptions(), args);
				// The leftover non-option tokens, for example "match c1 -u /a" gives [match, c1]
				// with url "/a".
				List<String> list = line.getArgList();
				if (list.isEmpty() || list.size() < 2) {
					throw new EcmException("缺少命令：match或群簇名，正确写法：match cluster -u /ss/");
				}
				if (!"match".equals(list.get(0))) {
					throw new EcmException("缺少命令：match");
				}
				// The second token is the cluster name; any further leftover tokens are ignored.
				hitsObjectName = list.get(1);
				boolean hasArgs=false;
				if(line.hasOption("u")) {
					url = Pattern.compile(line.getOptionValue("u"));
					hasArgs=true;
				}
				if(line.hasOption("t")) {
					protocol = Pattern.compile(line.getOptionValue("t"));
					hasArgs=true;
				}
				if(line.hasOption("ip")) {
					ip = line.getOptionValue("ip");
					hasArgs=true;
				}
				if(line.hasOption("H")) {
					fhprops = line.getOptionProperties("H");
					hasArgs=true;
				}
				if(line.hasOption("P")) {
					fpprops = line.getOptionProperties("P");
					hasArgs=true;
				}
				if(line.hasOption("C")) {
					chprops = line.getOptionProperties("C");
					hasArgs=true;
				}
				if(line.hasOption("A")) {
					caprops = line.getOptionProperties("A");
					hasArgs=true;
				}
				// At least one option is required, so "match c1" alone is rejected.
				if(!hasArgs) {
					throw new EcmException("缺少参数");
				}
			} catch (ParseException e) {
				// Commons CLI failures, such as an unknown option, are rethrown as EcmException.
				throw new EcmException(e);
			}

		}

		@Override
		public void printHelp(StringBuffer sb) {
			BasicSelectorExpress.this.printHelp(sb);
		}

		public String getHitsObjectName() {
			return hitsObjectName;
		}

		public Pattern getUrlReg() {
			return url;
		}

		public Pattern getProtocol() {
			return protocol;
		}

		public Properties getFhprops() {
			return fhprops;
		}

		public String getIp() {
			return ip;
		}

		public Properties getFpprops() {
			return fpprops;
		}

		public Properties getChprops() {
			return chprops;
		}

		public Properties getCaprops() {
			return caprops;
		}
		
	}
}
