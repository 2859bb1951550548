package com.elrilix.whitelabel.domain.assign

import com.elrilix.whitelabel.db.AnswerAssigneeTable
import com.elrilix.whitelabel.model.Answer
import com.elrilix.whitelabel.model.AnswerAssignee
import com.pushtorefresh.storio.sqlite.StorIOSQLite

/** Sets on each answer the ids of the users the synced assignees assign it to. */
class LinkAssigneeToAnswersUseCase(private val db: StorIOSQLite, private val answers: List<Answer>) {

    fun run() {
        val assignees = db.get().listOfObjects(AnswerAssignee::class.java)
                .withQuery(AnswerAssigneeTable.answerIdsQuery(answers.map { it.id }))
                .prepare().executeAsBlocking()
        answers.forEach { answer ->
            answer.assigneeIds = assignees.filter { it.answerId == answer.id }.map { it.userId }
        }
    }
}
