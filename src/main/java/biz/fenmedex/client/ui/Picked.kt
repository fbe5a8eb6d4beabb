package biz.fenmedex.client.ui

// Выбранный файл — байты + имя + тип.
class Picked(val bytes: ByteArray?, val name: String, val mime: String)
