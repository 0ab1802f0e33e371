/*
 * The signup request, which carries only the e-mail, empty by default.
 */
package ru.cyvezo.transport.api.models.session

data class SignupRequestBody(val email: String = "")
