package neat.system;

import java.io.ObjectInputValidation;

/**
 * This interface is used by objects which may be validated after deserialization.
 */
public interface InputValidatable extends ObjectInputValidation {
}
