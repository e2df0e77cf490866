package com.minolio.zbsmarthome;

/**
 * GATT attributes of the switch modules.
 */
public class SampleGattAttributes {
    // 服务 fff0，其下的特征 fff5 收发16字节命令
    public static String SimpleBlePerpherial = "0000fff0-0000-1000-8000-00805f9b34fb";
}
