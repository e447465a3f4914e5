package com.belrivio.intent_library.models.general

import com.belrivio.intent_library.models.actions.ActionResponse

/**
 * Thrown when the BELRIVIO app answers a request without success; [response] holds its answer.
 */
class RequestFailedException(val response: ActionResponse) : Exception(response.message)
