// Stand-in for the host platform.
package kd.bos.entity.botp.plugin.args;

public class BeforeBuildGroupModeEventArgs {
}
