/*
 * Two constants, which ICluster reads and writes through getChannelType and setChannelType.
 */
package cj.lns.chip.sns.neuron;

/**
 * 反向代理器类型，一个代理器可以支持单播和多播，但不能同时支持
 *
 */
public enum RPChannelType {
    unicast, multicast;
}
