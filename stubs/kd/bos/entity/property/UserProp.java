/* Stand-in for the host platform's UserProp: a reference to a user (bos_user). */
package kd.bos.entity.property;

public class UserProp extends BasedataProp {

    public UserProp(String name) {
        super(name, "bos_user");
    }
}
