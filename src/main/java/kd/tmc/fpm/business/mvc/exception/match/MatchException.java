/*
 * Carries a failed dimension match as a business exception. There are two ways to build it.
 * Message-based constructors store the given text, mark the failure as aborting and set an error
 * type. Dimension-based constructors give the superclass an empty message and build errorMsg from
 * the match info, the unmatched dimension and any dimensions already matched. Callers read
 * errorMsg, isAbort and the error type to decide whether to stop, and getKDBizException rewraps
 * the text as a plain KDBizException.
 */
package kd.tmc.fpm.business.mvc.exception.match;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.match.MatchInfo;

public class MatchException extends KDBizException {

    /**
     * Match context; it stays null when the exception is built through the message-and-type
     * constructor.
     */
    private MatchInfo matchInfo;

    /**
     * Dimensions matched before the failure. The shorter dimension constructors start it as an
     * empty list, and the getter hands out that same list, so entries added later never reach
     * errorMsg, which is built once at construction.
     */
    private List<Dimension> matchedDimension;

    private Dimension notMatchedDimension;

    /**
     * Text meant for display: the passed message, or the assembled one for the dimension-based
     * constructors, whose superclass message is empty.
     */
    private String errorMsg;

    private MatchErrorType matchErrorType;

    /**
     * Whether the caller should stop. The message constructors always set true, while the
     * two-argument dimension constructor sets false.
     */
    private boolean abort;

    /**
     * Defaults the error type to MATCH_ERROR and, through the delegated constructor, marks the
     * failure as aborting.
     */
    public MatchException(MatchInfo matchInfo, String msg) {
        this(matchInfo, msg, MatchErrorType.MATCH_ERROR);
    }

    public MatchException(String msg, MatchErrorType matchErrorType) {
        super(msg);
        this.errorMsg = msg;
        this.abort = true;
        this.matchErrorType = matchErrorType;
    }

    public MatchException(MatchInfo matchInfo, String msg, MatchErrorType matchErrorType) {
        super(msg);
        this.errorMsg = msg;
        this.abort = true;
        this.matchErrorType = matchErrorType;
        this.matchInfo = matchInfo;
    }

    /**
     * A non-aborting mismatch with no matched dimensions yet, so the assembled text never has the
     * already-matched sentence.
     */
    public MatchException(MatchInfo matchInfo, Dimension notMatchedDimension) {
        this(matchInfo, new ArrayList<>(4), notMatchedDimension, false);
    }

    public MatchException(MatchInfo matchInfo, Dimension notMatchedDimension, boolean abort) {
        this(matchInfo, new ArrayList<>(4), notMatchedDimension, abort);
    }

    public MatchException(MatchInfo matchInfo, List<Dimension> matchedDimension, Dimension notMatchedDimension, boolean abort) {
        // The superclass is given an empty message, so the readable text lives only in errorMsg
        // and in what getKDBizException builds.
        super("");
        this.matchInfo = matchInfo;
        this.matchedDimension = matchedDimension;
        this.notMatchedDimension = notMatchedDimension;
        // This must run after matchInfo, matchedDimension and notMatchedDimension are assigned,
        // because assembleErrorMsg reads all three.
        this.errorMsg = assembleErrorMsg();
        this.abort = abort;
        matchErrorType = MatchErrorType.MATCH_ERROR;
    }

    public MatchInfo getMatchInfo() {
        return matchInfo;
    }

    public void setMatchInfo(MatchInfo matchInfo) {
        this.matchInfo = matchInfo;
    }

    public List<Dimension> getMatchedDimension() {
        return matchedDimension;
    }

    public void setMatchedDimension(List<Dimension> matchedDimension) {
        this.matchedDimension = matchedDimension;
    }

    public Dimension getNotMatchedDimension() {
        return notMatchedDimension;
    }

    public void setNotMatchedDimension(Dimension notMatchedDimension) {
        this.notMatchedDimension = notMatchedDimension;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    /**
     * Builds a fresh exception from errorMsg only, leaving behind the match info, the dimensions,
     * the abort flag and the error type.
     */
    public KDBizException getKDBizException() {
        return new KDBizException(this.errorMsg);
    }

    public boolean isAbort() {
        return abort;
    }

    public void setAbort(boolean abort) {
        this.abort = abort;
    }

    public MatchErrorType getMatchErrorType() {
        return matchErrorType;
    }

    public void setMatchErrorType(MatchErrorType matchErrorType) {
        this.matchErrorType = matchErrorType;
    }

    /**
     * Returns an empty string when matchInfo or notMatchedDimension is null. Otherwise it fills
     * the localized template with the bill number, the system name, the match rule number and the
     * unmatched dimension name. When matchedDimension is non-empty, a second sentence lists their
     * names joined by slashes; for example, dimensions named A and B give A/B.
     */
    private String assembleErrorMsg() {
        if (Objects.isNull(matchInfo)) {
            return "";
        }
        if (Objects.isNull(notMatchedDimension)) {
            return "";
        }

        FundPlanSystem fundPlanSystem = matchInfo.getFundPlanSystem();
        StringBuilder stringBuilder = new StringBuilder();

        BillBizInfo billBizInfo = matchInfo.getBillBizInfo();
        stringBuilder.append(String.format(ResManager.loadKDString("业务单据“%1$s”使用体系“%2$s”业务取数规则“%3$s”匹配不到维度“%4$s”", "MatchException_0", "tmc-fpm-business", new Object[]{}),
                billBizInfo.getBillNo(),
                fundPlanSystem.getName(),
                matchInfo.getMatchRule().getNumber(),
                notMatchedDimension.getName()));
        if (EmptyUtil.isNoEmpty(matchedDimension)) {
            stringBuilder.append(String.format(ResManager.loadKDString("已匹配到维度：“%1$s”。", "MatchException_1", "tmc-fpm-business", new Object[]{}),
                    matchedDimension.stream().map(Dimension::getName).collect(Collectors.joining("/"))));
        }
        return stringBuilder.toString();
    }

    /**
     * Classifies the failure; every constructor that takes no type uses MATCH_ERROR.
     */
    public enum MatchErrorType {

        MATCH_ERROR,

        MATCH_NO_DATA,

        MATCH_MATCH_RULE,

        MATCH_OTIONAL_CONTROL,

        MATCH_DETAIL_CONTROL;


        public boolean isMatchError() {
            return this == MATCH_ERROR;
        }

        /**
         * True only for MATCH_NO_DATA.
         */
        public boolean isMathNoData() {
            return this == MATCH_NO_DATA;
        }
    }
}
