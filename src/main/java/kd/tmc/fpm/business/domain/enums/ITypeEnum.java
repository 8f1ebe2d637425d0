/*
 * Common shape of the domain enums that carry a stored number (code). getByNumber resolves a
 * stored code back to the constant of any such enum class.
 */
package kd.tmc.fpm.business.domain.enums;

public interface ITypeEnum {

    String getNumber();

    /**
     * Returns the constant of the given enum class whose number equals the code, or null when the
     * code is null or unknown.
     */
    static <T extends Enum<T> & ITypeEnum> T getByNumber(String number, Class<T> enumClass) {
        if (number == null) {
            return null;
        }
        for (T t : enumClass.getEnumConstants()) {
            if (number.equals(t.getNumber())) {
                return t;
            }
        }
        return null;
    }
}
