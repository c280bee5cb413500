// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.entity.operate.result;

public interface IOperateInfo {
    String getMessage();

    Object getPkValue();
}
