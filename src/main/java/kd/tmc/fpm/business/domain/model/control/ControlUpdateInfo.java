/*
 * What a control execute strategy hands back after handling the records of a control run.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;

public class ControlUpdateInfo implements Serializable {

    private static final long serialVersionUID = 1L;
}
