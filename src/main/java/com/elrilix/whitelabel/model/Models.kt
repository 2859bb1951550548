package com.elrilix.whitelabel.model

import java.io.Serializable

/** An issue raised on an answer; it stays open until resolved. */
data class Issue(
        val id: Long = 0,
        val externalAnswerId: Long = 0,
        val resolved: Boolean = false,
        val description: String? = null,
        val date: Long = 0
)

enum class AnswerValue(val title: String) {
    YES("Yes"),
    FOLLOW_UP_REQUIRED("Follow Up Required"),
    ISSUE_RESOLVED("Issue Resolved"),
    PENDING_REVIEW("Pending Review"),
    PENDING_APPROVE("Pending Approval"),
    UNANSWERED("Unanswered")
}

/**
 * An answer to a question of an observation. observationId is the local observation row,
 * externalObservationId the backend's one.
 */
data class Answer(
        val id: Long = 0,
        val answer: AnswerValue = AnswerValue.UNANSWERED,
        val severity: Int = 0,
        val observationId: Long? = null,
        val externalObservationId: Long? = null,
        val externalQuestionId: Long = 0,
        val setId: Long? = null
) : Serializable {

    /** The users this answer is assigned to, linked from the synced assignees. */
    @Transient
    var assigneeIds: List<Long> = emptyList()

    /** The current user wrote the observation this answer belongs to. */
    fun isMy(userId: Long?, observationAuthorId: Long?) = userId != null && userId == observationAuthorId

    fun isAssignedMe(userId: Long?) = userId != null && assigneeIds.contains(userId)
}

data class AnswerAssignee(val answerId: Long = 0, val userId: Long = 0)

/** _id is the local row, id the backend's. */
data class Question(val _id: Long? = null, val id: Long = 0, val title: String = "") : Serializable

data class MinimalUser(val id: Long? = null)

data class MinimalProject(val id: Long = 0, val name: String = "") {

    @Transient
    var userIds: List<Long> = emptyList()

    fun isAssignedTo(userId: Long?) = userId != null && userIds.contains(userId)
}

data class Observation(
        val _id: Long? = null,
        val id: Long? = null,
        val deleted: Boolean = false,
        val project: MinimalProject = MinimalProject(),
        val user: MinimalUser? = null
)

data class Project(
        val id: Long = 0,
        val name: String = "",
        val userIds: List<Long> = emptyList(),
        val isActive: Boolean = true,
        val isDeleted: Boolean = false
)

data class InternalUser(
        val id: Long = 0,
        val firstName: String? = null,
        val lastName: String? = null,
        val isActive: Boolean = true
)
