/*
 * TODO
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;

public class InnerRuleSubjectConfig implements Serializable {
    /*GEN*/
    private Long id;
    private AccurateMatchScheme scheme;
    private String schemeName;

    private int seq;

    private String name;

    private boolean accurateMatchMode;

    private DiffProcessModeType diffProcessMode;

    public void setId(Long id) {
        this.id = id;
    }

    public void setScheme(AccurateMatchScheme scheme) {
        this.scheme = scheme;
    }

    public void setSchemeName(String schemeName) {
        this.schemeName = schemeName;
    }
//OTHER class SubjectOrder  ||  private List<InnerRuleSubjectConfig.SubjectOrder> getSubjectOrderFromJson(String configJson) { || List<InnerRuleSubjectConfig.SubjectOrder> subjectOrderList = new ArrayList<>(subjectList.size());

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAccurateMatchMode(boolean accurateMatchMode) {
        this.accurateMatchMode = accurateMatchMode;
    }

    public void setDiffProcessMode(DiffProcessModeType diffProcessMode) {
        this.diffProcessMode = diffProcessMode;
    }
}
