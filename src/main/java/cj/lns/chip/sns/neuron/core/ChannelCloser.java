package cj.lns.chip.sns.neuron.core;

/**
 * 通道关闭的发起方
 */
public enum ChannelCloser {
    device, //报文接收的设备，主要指rpc session
    remote,//远端，例如http的tcp连接
    both,//双方，即device与remote只要一方关闭则另一方关闭
    none//两者都不关闭，keepalive到下次请求
}
