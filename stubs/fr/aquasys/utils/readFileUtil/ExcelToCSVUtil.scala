// Stand-in for the maker's fr.aquasys.utils.readFileUtil.ExcelToCSVUtil (not served): injected, no member called.
package fr.aquasys.utils.readFileUtil

class ExcelToCSVUtil
