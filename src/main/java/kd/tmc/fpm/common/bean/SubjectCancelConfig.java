/*
 * The subject list of an internal cancel rule entry as saved in JSON: the plan system and the
 * ordered subjects, each with its parent subject.
 */
package kd.tmc.fpm.common.bean;

import java.io.Serializable;
import java.util.List;

public class SubjectCancelConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long bodySysId;
    private List<Subject> subjectList;

    public Long getBodySysId() {
        return bodySysId;
    }

    public void setBodySysId(Long bodySysId) {
        this.bodySysId = bodySysId;
    }

    public List<Subject> getSubjectList() {
        return subjectList;
    }

    public void setSubjectList(List<Subject> subjectList) {
        this.subjectList = subjectList;
    }

    /**
     * One configured subject: its id, position and parent subject id.
     */
    public static class Subject implements Serializable {

        private static final long serialVersionUID = 1L;

        private Long id;
        private Integer seq;
        private Long parentId;

        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public Integer getSeq() {
            return seq;
        }

        public void setSeq(Integer seq) {
            this.seq = seq;
        }

        public Long getParentId() {
            return parentId;
        }

        public void setParentId(Long parentId) {
            this.parentId = parentId;
        }
    }
}
