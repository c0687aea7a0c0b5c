/* Stand-in of the host platform: one error of an operation. */
package kd.bos.entity.operate.result;

public interface IOperateInfo {

    Object getPkValue();

    String getTitle();

    String getMessage();
}
