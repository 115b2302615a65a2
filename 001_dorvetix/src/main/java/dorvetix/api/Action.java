/*
 * Single-method contract: doAction receives command strings, returns an int status.
 */
package dorvetix.api;

/**
 * Action 接口
 */

public interface Action
{
    public int doAction( String[] strCmds );
}
