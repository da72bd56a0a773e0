package app.bridge

import com.google.firebase.Timestamp

/**
 * 게시글 데이터를 담기 위한 데이터 클래스입니다.
 * @property id Firestore 문서 ID
 * @property title 게시글 제목
 * @property content 게시글 내용
 * @property createdAt 작성 시간 (Firestore의 Timestamp 타입)
 * @property authorName 작성자 이름 (선택적)
 */
data class Post(
    val id: String = "",
    val title: String = "",
    val content: String = "",
    val createdAt: Timestamp? = null,
    val authorName: String? = null,
)
