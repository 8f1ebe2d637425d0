/* Not part of the module: stands in for the base that the plan-control engine (its base execute strategy and its base
 * match strategy, not in the first commit) hands to the module's control decorators. A run makes it on the control
 * context and result that earlier steps built, or on the match infos and groups it gives; it answers with what it
 * was given:
 *   launcher.PlanControlBase.new [context, result]      then the decorator's new ["$N"], validate or handleRecord
 *   launcher.PlanControlBase.new [matchInfos, groups]   then the match decorator's new ["$N"], getMatchInfoList ... */
package launcher;

import java.util.List;

import kd.tmc.fpm.business.domain.model.control.ControlUpdateInfo;
import kd.tmc.fpm.business.domain.model.match.GroupReportData;
import kd.tmc.fpm.business.domain.model.match.MatchInfo;
import kd.tmc.fpm.business.domain.model.match.MatchParam;
import kd.tmc.fpm.business.domain.service.ControlResult;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.impl.AbstractControlExecuteStrategy;
import kd.tmc.fpm.business.mvc.service.match.strategy.IControlMatchStrategy;

public class PlanControlBase extends AbstractControlExecuteStrategy implements IControlMatchStrategy {

    private ControlUpdateInfo updateInfo;

    private List<MatchInfo> matchInfoList;

    private List<GroupReportData> groupReportDataList;

    public PlanControlBase(ControlContext controlContext, ControlResult controlResult) {
        super(controlContext, controlResult);
    }

    public PlanControlBase(List<MatchInfo> matchInfoList, List<GroupReportData> groupReportDataList) {
        super(null, null);
        this.matchInfoList = matchInfoList;
        this.groupReportDataList = groupReportDataList;
    }

    /** The update info handleRecord answers. */
    public void setUpdateInfo(ControlUpdateInfo updateInfo) {
        this.updateInfo = updateInfo;
    }

    @Override
    public FpmOperateResult<ControlResult> validate() {
        return FpmOperateResult.success(controlResult);
    }

    @Override
    public ControlUpdateInfo handleRecord() {
        return updateInfo != null ? updateInfo : new ControlUpdateInfo();
    }

    @Override
    public List<MatchInfo> getMatchInfoList(List<MatchParam> matchParamList) {
        return matchInfoList;
    }

    @Override
    public List<GroupReportData> getGroupReportDataList(List<MatchInfo> matchInfoList) {
        return groupReportDataList;
    }
}
