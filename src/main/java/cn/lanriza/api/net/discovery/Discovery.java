package cn.lanriza.api.net.discovery;

import cn.lanriza.api.net.Client;
import cn.lanriza.api.net.ConnectionProperties;

/**
 * 客户端地址发现，或者服务端扫描
 */
public interface Discovery {

    /**
     * 客户端发现服务端，或者服务端扫描（检测）
     *
     * @param client     客户端，client.pools()方法可以设置连接池
     * @param properties 连接池的属性，改成可作为创建新连接的依据
     */
    void discovery(Client client, ConnectionProperties properties);
}
