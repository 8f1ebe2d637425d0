/*
 * What a match validator hands on to the next one: the match result under check and, once a check
 * fails, the match exception that says why.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;

import kd.tmc.fpm.business.domain.model.match.MatchResult;
import kd.tmc.fpm.business.mvc.exception.match.MatchException;

public class ValidateResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private MatchResult matchResult;

    private MatchException matchException;

    public ValidateResult(MatchResult matchResult) {
        this.matchResult = matchResult;
    }

    public MatchResult getMatchResult() {
        return matchResult;
    }

    public MatchException getMatchException() {
        return matchException;
    }

    public void setMatchException(MatchException matchException) {
        this.matchException = matchException;
    }
}
