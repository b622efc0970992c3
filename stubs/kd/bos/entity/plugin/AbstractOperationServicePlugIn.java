/* Stand-in of the platform API (kd.bos): the base of an operation plug-in, its events left empty. */
package kd.bos.entity.plugin;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {
    private final OperationResult operationResult = new OperationResult();

    public OperationResult getOperationResult() {
        return operationResult;
    }

    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    public void endOperationTransaction(EndOperationTransactionArgs e) {
    }
}
