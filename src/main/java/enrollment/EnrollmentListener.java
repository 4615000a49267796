/*
 * Receives the outcome of an enrollment, with a tenant name or error message.
 */
package enrollment;

/**
 * Enrollment callback interface
 *
 */
public interface EnrollmentListener {
	void onEnrollmentResult(boolean success, String tenantName, String errorMessage);
}
