/*
 * Reads the state of control request updates.
 */
package kd.tmc.fpm.business.mvc.repository;

public interface IControlRequestUpdateInfoRepository {

    /**
     * The highest control request id consumed so far, 0 when none.
     */
    Long getCurrentInitMinRequestId();
}
