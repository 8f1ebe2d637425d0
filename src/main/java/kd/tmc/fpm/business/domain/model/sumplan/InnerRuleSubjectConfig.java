/*
 * One subject rule of an inner-offset (internal cancel) setting: its order and name, the subjects
 * booked in and offset (each with its order and parent), the accurate match mode and scheme and how
 * differences are handled.
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.DiffProcessModeType;

/**
 * 内部抵消科目设置
 */
public class InnerRuleSubjectConfig implements Serializable {

    private Long id;

    private int seq;

    private String name;

    //入账科目
    private List<SubjectOrder> inSubjectOrderList;

    //抵消科目
    private List<SubjectOrder> outSubjectOrderList;

    private boolean accurateMatchMode;

    private DiffProcessModeType diffProcessMode;

    private AccurateMatchScheme scheme;

    private String schemeName;

    public void setId(Long id) {
        this.id = id;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setInSubjectOrderList(List<SubjectOrder> inSubjectOrderList) {
        this.inSubjectOrderList = inSubjectOrderList;
    }

    public void setOutSubjectOrderList(List<SubjectOrder> outSubjectOrderList) {
        this.outSubjectOrderList = outSubjectOrderList;
    }

    public void setAccurateMatchMode(boolean accurateMatchMode) {
        this.accurateMatchMode = accurateMatchMode;
    }

    public void setDiffProcessMode(DiffProcessModeType diffProcessMode) {
        this.diffProcessMode = diffProcessMode;
    }

    public void setScheme(AccurateMatchScheme scheme) {
        this.scheme = scheme;
    }

    public void setSchemeName(String schemeName) {
        this.schemeName = schemeName;
    }

    /**
     * A subject of the rule with its order and parent subject.
     */
    public static class SubjectOrder implements Serializable {

        private Long subjectId;

        private Integer seq;

        private Long parentId;

        public void setSubjectId(Long subjectId) {
            this.subjectId = subjectId;
        }

        public void setSeq(Integer seq) {
            this.seq = seq;
        }

        public void setParentId(Long parentId) {
            this.parentId = parentId;
        }
    }
}
