/* Stand-in of the host platform: the arguments of a plug-in event. */
package kd.bos.entity.plugin.args;

public class InitOperationArgs {
}
