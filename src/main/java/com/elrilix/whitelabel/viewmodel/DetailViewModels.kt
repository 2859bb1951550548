/*
 * Two detail screens built only from a JvmBundle, so each can be rebuilt from its saved arguments.
 * The create functions are the one place the keys are written.
 */
package com.elrilix.whitelabel.viewmodel

import com.elrilix.whitelabel.model.Answer
import com.elrilix.whitelabel.model.Question
import com.elrilix.whitelabel.util.JvmBundle

/** The observation an answer of the user's own belongs to. */
class ObservationViewModel(bundle: JvmBundle) : ViewModel(bundle) {

    /**
     * The external id wins over the observation id: externalObservationId 1000 gives "Observation
     * 1000". With both null the title is "Observation ".
     */
    override var title = "Observation ${bundle.get(EXTERNAL_OBSERVATION_ID) ?: bundle.get(OBSERVATION_ID) ?: ""}"

    /**
     * One "key: value" line per key, in this fixed order, with "-" for a null or absent value.
     */
    val detail = listOf(OBSERVATION_ID, PROJECT_ID, EXTERNAL_OBSERVATION_ID, QUESTION_ID, SET_ID)
            .joinToString("\n") { "$it: ${bundle.get(it) ?: "-"}" }

    companion object {
        const val OBSERVATION_ID = "observationId"
        const val PROJECT_ID = "projectId"
        const val EXTERNAL_OBSERVATION_ID = "externalObservationId"
        const val QUESTION_ID = "questionId"
        const val SET_ID = "setId"

        fun create(observationId: Long?, projectId: Long, externalObservationId: Long?, questionId: Long?, setId: Long?) =
                ObservationViewModel(JvmBundle()
                        .put(OBSERVATION_ID, observationId)
                        .put(PROJECT_ID, projectId)
                        .put(EXTERNAL_OBSERVATION_ID, externalObservationId)
                        .put(QUESTION_ID, questionId)
                        .put(SET_ID, setId))
    }
}

/** An issue assigned to the user: its question and answer. */
class AssignedIssueViewModel(bundle: JvmBundle) : ViewModel(bundle) {

    /**
     * Declared before title and detail so both can read them. A missing or wrongly typed value
     * makes construction throw.
     */
    val answer = bundle.get(ANSWER) as Answer
    val question = bundle.get(QUESTION) as Question

    override var title = question.title

    /**
     * An unknown severity value shows as "None" through Severity.fromValue.
     */
    val detail = "${question.title}\n${answer.answer.title}\n${Severity.fromValue(answer.severity).title}"

    companion object {
        const val ANSWER = "answer"
        const val QUESTION = "question"

        fun create(answer: Answer, question: Question) =
                AssignedIssueViewModel(JvmBundle().put(ANSWER, answer).put(QUESTION, question))
    }
}
