/*
 * One flag shared by threads; volatile makes writes visible to other threads.
 */
package dorvetix.common.server;

/**
 * 服务运行控制
 */
public class Controller
{
    public static volatile boolean m_bEnd = false;
}
